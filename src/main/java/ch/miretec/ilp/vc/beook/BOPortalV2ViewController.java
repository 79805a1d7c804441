/*
 * Portal view controller that adds nothing to ILPPortalV2ViewController; its constructor only
 * passes the portal web view and the browser delegate up to the superclass.
 */
package ch.miretec.ilp.vc.beook;

import ch.miretec.ilp.base.fo.UIWebViewPortalV2;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.vc.portalv2.ILPPortalV2ViewController;

public class BOPortalV2ViewController extends ILPPortalV2ViewController {

  public BOPortalV2ViewController(UIWebViewPortalV2 uiwvPortal, ILPAbstractDetailViewController.BrowserViewControllerDelegate delegate) {
    super(uiwvPortal, delegate);
  }

}
