/*
 * View controller factory that overrides two creation methods: the exercise detail controller it
 * returns is the plain ILPExerciseDetailViewController, while the portal controller is this
 * package's BOPortalV2ViewController.
 */
package ch.miretec.ilp.vc.beook;

import ch.miretec.ilp.base.fo.UIWebViewPortalV2;
import ch.miretec.ilp.co.ILPViewControllerFactory;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.vc.ILPExerciseDetailViewController;
import ch.miretec.ilp.vc.portalv2.ILPPortalV2ViewController;

public class BOViewControllerFactory extends ILPViewControllerFactory {

  public BOViewControllerFactory() {

  }

  @Override
  public ILPExerciseDetailViewController createExerciseDetailViewController() {
    return new ILPExerciseDetailViewController();
  }

  @Override
  public ILPPortalV2ViewController createPortalV2ViewController(UIWebViewPortalV2 uiwvPortal, ILPAbstractDetailViewController.BrowserViewControllerDelegate delegate) {
    return new BOPortalV2ViewController(uiwvPortal, delegate);
  }

}
