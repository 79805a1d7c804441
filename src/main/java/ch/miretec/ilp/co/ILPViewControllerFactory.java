package ch.miretec.ilp.co;

import ch.miretec.ilp.base.fo.UIWebViewAnnotation;
import ch.miretec.ilp.base.fo.UIWebViewGlobalSearch;
import ch.miretec.ilp.base.fo.UIWebViewPortalV2;
import ch.miretec.ilp.base.fo.UIWebViewResource;
import ch.miretec.ilp.base.fo.UIWebViewScenario;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.fo.UIWebViewSharing;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.view.ILPWebViewNavigationHandler;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.vc.ILPDashboardViewController;
import ch.miretec.ilp.vc.ILPEBookDetailViewController;
import ch.miretec.ilp.vc.ILPExerciseDetailViewController;
import ch.miretec.ilp.vc.ILPResourceDetailViewController;
import ch.miretec.ilp.vc.annotation.ILPAnnotationSettingsViewController;
import ch.miretec.ilp.vc.annotation.ILPAnnotationViewController;
import ch.miretec.ilp.vc.messaging.ILPNotificationDelegate;
import ch.miretec.ilp.vc.messaging.ILPNotificationViewController;
import ch.miretec.ilp.vc.portalv2.ILPPortalV2ViewController;
import ch.miretec.ilp.vc.scenario.ILPScenarioViewController;
import ch.miretec.ilp.vc.sh.ILPSharingViewController;
import ch.miretec.ilp.vc.webv2.ILPGlobalSearchViewController;
import ch.miretec.ilp.vc.wizard.ILPWizardViewController;

/**
 * Factory to create view controller objects.
 */
public class ILPViewControllerFactory {

    /**
     * Creates and returns the eBook detail view controller.
     *
     * @return the <code>ILPEBookDetailViewController</code>
     */
    public ILPEBookDetailViewController createEBookDetailViewController() {
        // Every call builds a new controller. The factory holds no state or cache, so two calls
        // never return the same instance and the caller owns the result.
        return new ILPEBookDetailViewController();
    }

    /**
     * Creates and returns the exercise detail view controller.
     *
     * @return the <code>ILPExerciseDetailViewController</code>
     */
    public ILPExerciseDetailViewController createExerciseDetailViewController() {
        return new ILPExerciseDetailViewController();
    }

    /**
     * Creates and returns the resource detail view controller.
     *
     * @param resource - the web view resource
     * @param delegate - the browser view controller delegate
     * @return the <code>ILPResourceDetailViewController</code>
     */
    public ILPResourceDetailViewController createResourceDetailViewController(UIWebViewResource resource, ILPAbstractDetailViewController.BrowserViewControllerDelegate delegate) {
        // Arguments are passed to the constructor unchanged and unchecked, so a null resource or
        // delegate reaches the controller as null.
        return new ILPResourceDetailViewController(resource, delegate);
    }

    /**
     * Creates and returns the portal v2 view controller.
     *
     * @param portal   - the web view portal v2
     * @param delegate - the browser view controller delegate
     * @return the <code>ILPPortalV2ViewController</code>
     */
    public ILPPortalV2ViewController createPortalV2ViewController(UIWebViewPortalV2 portal, ILPAbstractDetailViewController.BrowserViewControllerDelegate delegate) {
        return new ILPPortalV2ViewController(portal, delegate);
    }

    /**
     * Creates and returns the web view navigation handler.
     *
     * @param delegate - the web view navigation delegate
     * @return the <code>ILPWebViewNavigationHandler</code>
     */
    public ILPWebViewNavigationHandler navigationHandlerWithDelegate(ILPWebViewNavigationHandler.WebViewNavigationHandler delegate) {
        // The navigation handler gets only the delegate. It is bound to no web view here.
        return new ILPWebViewNavigationHandler(delegate);
    }

    /**
     * Creates and returns the sharing view controller.
     *
     * @param sharing  - the web view sharing
     * @param delegate - the browser view controller delegate
     * @return the <code>ILPSharingViewController</code>
     */
    public ILPSharingViewController createSharingViewController(UIWebViewSharing sharing, ILPAbstractDetailViewController.BrowserViewControllerDelegate delegate) {
        return new ILPSharingViewController(sharing, delegate);
    }

    /**
     * Creates and returns the global search view controller.
     *
     * @param search   - the web view global search
     * @param delegate - the browser view controller delegate
     * @return the <code>ILPGlobalSearchViewController</code>
     */
    public ILPGlobalSearchViewController createGlobalSearchViewController(UIWebViewGlobalSearch search, ILPAbstractDetailViewController.BrowserViewControllerDelegate delegate) {
        return new ILPGlobalSearchViewController(search, delegate);
    }

    /**
     * Creates and returns the scenario view controller.
     *
     * @param scenario         the web view scenario
     * @param delegate         the browser view controller delegate
     * @param scenarioDelegate the scenario view delegate
     * @return the <code>ILPScenarioViewController</code>
     */
    public ILPScenarioViewController createScenarioViewController(UIWebViewScenario scenario, ILPAbstractDetailViewController.BrowserViewControllerDelegate delegate, ILPScenarioViewController.ScenarioViewDelegate scenarioDelegate) {
        // The scenario delegate is kept separate from the browser delegate, and both reach the
        // controller in this order.
        return new ILPScenarioViewController(scenario, delegate, scenarioDelegate);
    }

    /**
     * Creates and returns the notification view controller.
     *
     * @param portal               the web view portal v2
     * @param delegate             the browser view controller delegate
     * @param notificationDelegate the notification delegate
     * @return the <code>ILPNotificationViewController</code>
     */
    public ILPNotificationViewController createNotificationViewController(UIWebViewPortalV2 portal, ILPAbstractDetailViewController.BrowserViewControllerDelegate delegate, ILPNotificationDelegate notificationDelegate) {
        // The notification controller is built on the portal v2 web view type rather than a type
        // of its own.
        return new ILPNotificationViewController(portal, delegate, notificationDelegate);
    }

    /**
     * Creates and returns the wizard view controller
     *
     * @param portal         the web view portal v2
     * @param delegate       the browser view controller delegate
     * @param abstractWizard the wizard handler
     * @param displayCtrl    the portal v2 view controller
     * @return the <code>ILPWizardViewController</code>
     */
    public ILPWizardViewController createWizardViewController(UIWebViewPortalV2 portal, ILPAbstractDetailViewController.BrowserViewControllerDelegate delegate, ILPAbstractWizardHandler abstractWizard, ILPPortalV2ViewController displayCtrl) {
        // The wizard gets both the portal web view and the portal controller it is displayed in,
        // so the caller must already hold displayCtrl.
        return new ILPWizardViewController(portal, delegate, abstractWizard, displayCtrl);
    }

    /**
     * Creates and returns the annotation view controller.
     *
     * @param annotation          the web view annotation
     * @param delegate            the browser view controller delegate
     * @param pickPictureDelegate the pick picture delegate
     * @param wizardNote          the note
     * @return the <code>ILPAnnotationViewController</code>
     */
    public ILPAnnotationViewController createAnnotationViewController(UIWebViewAnnotation annotation, ILPAbstractDetailViewController.BrowserViewControllerDelegate delegate, ILPAnnotationViewController.PickPictureDelegate pickPictureDelegate, ILPNote wizardNote) {
        // wizardNote is forwarded as given, and the controller decides how to use it.
        return new ILPAnnotationViewController(annotation, delegate, pickPictureDelegate, wizardNote);
    }

    /**
     * Creates and returns the annotation settings view controller.
     *
     * @param annotation          the web view annotation
     * @param delegate            the browser view controller delegate
     * @param pickPictureDelegate the pick picture delegate
     * @return the <code>ILPAnnotationSettingsViewController</code>
     */
    public ILPAnnotationSettingsViewController createAnnotationSettingsViewController(UIWebViewAnnotation annotation, ILPAbstractDetailViewController.BrowserViewControllerDelegate delegate, ILPAnnotationViewController.PickPictureDelegate pickPictureDelegate) {
        // The same arguments as the annotation controller apply here, but no note is passed.
        return new ILPAnnotationSettingsViewController(annotation, delegate, pickPictureDelegate);
    }

    /**
     * Creates and returns the dashboard view controller.
     *
     * @param dashboard the web view
     * @return the <code>ILPDashboardViewController</code>
     */
    public ILPDashboardViewController createDashboardViewController(UIWebViewSearchWeb dashboard) {
        // The dashboard takes a search-web view and, unlike the detail controllers, no browser
        // delegate.
        return new ILPDashboardViewController(dashboard);
    }
}
