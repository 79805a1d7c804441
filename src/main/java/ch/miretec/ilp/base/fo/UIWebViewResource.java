/*
 * Declares page updates for a single resource, addressed by integer id: state, injected video or
 * audio, and checkbox removal.
 */
package ch.miretec.ilp.base.fo;

public interface UIWebViewResource extends UIWebViewV2 {

    void setResourceState(int resourceId, String cssClass, String label);

    void injectVideo(int resourceId, String htmlInjection);

    void injectAudio(int resourceId, String htmlInjection);

    void removeCheckboxOfResource(int resourceId);

}
