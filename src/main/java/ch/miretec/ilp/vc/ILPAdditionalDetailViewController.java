/*
 * Base type for per-course detail add-on controllers. They handle web view requests, rewrite page
 * HTML, and react to activation, deactivation and page loads. Static helpers look a controller up
 * in ILPViewRegistry by course and name; on a miss they create one from the name and register it
 * for the course.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.etest.ILPETestingAdditionalDetailViewController;

public abstract class ILPAdditionalDetailViewController {

    static ILPAdditionalDetailViewController getAdditionalController(ILPCourseDef course, String controllerName) {
        return ILPViewRegistry.instance().getAdditionalDetailController_forCourse_withControllerName(course, controllerName);
    }

    private static void setAdditionalController_forCourse(ILPAdditionalDetailViewController controller, ILPCourseDef course) {
        ILPViewRegistry.instance().setAdditionalDetailController_forCourse(controller, course);
    }

    /**
     * Returns null for a null course, and an empty name becomes "defaultController". On a registry
     * miss the new controller is stored by course only, because the name is not passed to the
     * setter.
     */
    static ILPAdditionalDetailViewController configureAdditionalController_forCourse_forName(ILPCourseDef course, String controllerName) {
        ILPAdditionalDetailViewController controller;
        if (course == null) {
            return null;
        }

        if (StringHelper.isEmpty(controllerName)) {
            controllerName = "defaultController";
        }

        controller = getAdditionalController(course, controllerName);
        if (controller == null) {
            controller = createAdditionalController_forName(controllerName);
            setAdditionalController_forCourse(controller, course);
        }

        return controller;
    }

    /**
     * Only "eTestingController", compared ignoring case, gives
     * ILPETestingAdditionalDetailViewController; any other name, including "defaultController",
     * gets ILPDefaultAdditionalDetailViewController.
     */
    private static ILPAdditionalDetailViewController createAdditionalController_forName(String controllerName) {
        if (controllerName.equalsIgnoreCase("eTestingController")) {
            return new ILPETestingAdditionalDetailViewController();
        }

        return new ILPDefaultAdditionalDetailViewController();
    }

    public abstract void activated();

    public abstract void deactivate();

    public abstract String getControllerName();

    public abstract boolean handleRequest_inWebView_navigationType_withDetailViewController(NSURLRequest request,
            UIWebView webView, WebHelper.UIWebViewNavigationType navigationType, ILPAbstractDetailViewController controller);

    public abstract String modifyHtml_withDetailViewController(String html, ILPAbstractDetailViewController controller);

    public abstract void webViewDidFinishLoad(UIWebView webView);
}
