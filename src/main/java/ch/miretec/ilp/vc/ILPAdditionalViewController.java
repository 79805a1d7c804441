/*
 * Abstract base for per-course add-on controllers that customize a detail view: they build its
 * toolbar, handle its web view requests, rewrite its HTML and meta tags, add a body CSS class and
 * react to activation and page loads. The static methods resolve a controller through the shared
 * view registry by course and name, creating and registering one the first time a course asks for
 * it. Callers normally go through configureAdditionalController_forCourse_forName rather than
 * creating controllers themselves.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.etest.ILPETestingV2AdditionalViewController;

public abstract class ILPAdditionalViewController {

	public static ILPAdditionalViewController getAdditionalController(ILPCourseDef course, String name) {
		return ILPViewRegistry.instance().getAdditionalController_forCourse_withControllerName(course, name);
	}

	private static void setAdditionalController_forCourse(ILPAdditionalViewController controller, ILPCourseDef course) {
		ILPViewRegistry.instance().setAdditionalController_forCourse(controller, course);
	}

	/**
	 * Returns null for a null course. A null or empty name is treated as "defaultController". A
	 * controller found in the registry is reused as is. Otherwise a new one is created from the
	 * name and registered for the course, so later lookups for that course return it.
	 */
	public static ILPAdditionalViewController configureAdditionalController_forCourse_forName(ILPCourseDef course, String name) {
		if (course == null) return null;
		if (StringHelper.isEmpty(name)) {
			name = "defaultController";
		}
		ILPAdditionalViewController controller = getAdditionalController(course, name);
		if (controller == null) {
			controller = createAdditionalController_forName(name);
			setAdditionalController_forCourse(controller, course);
		}
		return controller;
	}

	/**
	 * The name comparison ignores case, so "ETESTINGCONTROLLER" also yields the e-testing V2
	 * controller. Every other name, including "defaultController", yields the default controller.
	 */
	private static ILPAdditionalViewController createAdditionalController_forName(String controllerName) {
		if (controllerName.equalsIgnoreCase("eTestingController")) {
			return new ILPETestingV2AdditionalViewController();
		} else {
			return new ILPDefaultAdditionalViewController();
		}
	}

	public abstract void createToolbar(ILPIssueDef issue, boolean shouldSynchronize);
	
	public abstract boolean handleRequest_inWebView_navigationType_withDetailViewController(NSURLRequest request, UIWebView webView, WebHelper.UIWebViewNavigationType navigationType, ILPAbstractDetailViewController detailViewController);
	
	public abstract String modifyHtml_withDetailViewController(String html);
	
	public abstract String modifyMetaTags_withDetailViewController(String metaTags);
	
	public abstract void activated();
	
	public abstract void deactivate();
	
	public abstract String getControllerName();

	public abstract String addditionalBodyCSSClass(boolean forCompactDevicePresentation);

	public abstract void webViewDidFinishLoad(UIWebView webView);

}
