package ch.miretec.ilp.view;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.vc.exs.ILPAbstractExerciseStrategy;

import org.apache.commons.lang3.SystemUtils;

/**
 * <i>ILPHTMLHelper</i> provides specific HTML methods
 */
public class ILPHTMLHelper {

	private static ILogger logger = ILPLogManager.getLogger(ILPHTMLHelper.class);

    // singleton reference
    private static ILPHTMLHelper sharedInstance = null;

    /**
     * method providing singleton instance
     * @return the sharedInstance singleton
     */
    public static ILPHTMLHelper instance() {
        // Created lazily on first call and then reused.
        if (sharedInstance == null) {
            sharedInstance = new ILPHTMLHelper();
        }
        return sharedInstance;
    }

	/**
	 * get environment info to define CSS class names for body tag
	 *
	 * @param usingFixedLayout true, if html is fixed layout
	 * @param silentMode true, if the silent mode class should be added
	 * @param mode exercise answer display mode, may be null
	 * @return String containing classes
	 */
    public String getEnvironmentInfoClassesString(
            final boolean usingFixedLayout,
			final boolean silentMode,
            final ILPAbstractExerciseStrategy.ExerciseAnswerDisplayMode mode) {
        String envClasses = "";
		// Any failure before the format completes returns an empty string, so the body gets no
		// environment classes.
		try {
			// Every system that is neither Android nor Windows reports "mac".
			String osClass = SystemHelper.isAndroidSystem() ? "android" :
                    (SystemUtils.IS_OS_WINDOWS ? "windows" : "mac");
            String templateClasses = ApplicationConfig.instance().stringForKey("ILPView.ILPEBookDetailViewController.cssClassBody");
            // Seven space-separated parts. The "ilp-app-" prefix only attaches to the first word
            // of templateClasses. With silentMode false the string ends in a space, e.g.
            // "ilp-app-x ilp-os-mac ilp-env-a ilp-asset-b ilp-layout-flow ilp-applayout-tablet ".
            envClasses = String.format("ilp-app-%s ilp-os-%s ilp-env-%s ilp-asset-%s ilp-layout-%s ilp-applayout-%s %s",
                    templateClasses,
                    osClass,
                    ILPBaseSettingsHelper.instance().currentClusterType().getShortName(),
                    ILPBaseRegistry.instance().getCurrentAssetStage().getShortName(),
                    usingFixedLayout ? "fixed" : "flow",
					ILPSettingsHelper.instance().isSimpleUI() ? "smartphone" : "tablet",
                    (silentMode ? "ilp-silentMode" : ""));
            // Appended after the format, so with silentMode false two spaces separate the classes,
            // which class lists accept.
            if (mode != null) {
                envClasses += " ilp-exercise-mode-";
                envClasses += mode.getCssClass();
            }
		} catch (Exception e) {
			logger.warn("Could not get environment info classes.",e);
		}
        return envClasses;
	}

	/**
	 * gets a css class to represent product type
	 * @param product ILPEProduct
	 * @return class to represent product type
	 */
	public String getListItemProductTypeClass(ILPEProduct product) {
		String productTypeClass;
		// A null product or product type throws NullPointerException at the switch; unknown types
		// give an empty string and a warning.
		switch (product.getProductTypeEnum()) {
			case PRODUCT_TYPE_ASSET_PRODUCT:
				productTypeClass = "pAssetItem";
				break;
			case PRODUCT_TYPE_EXERCISE_PRODUCT:
				productTypeClass = "pExerciseItem";
				break;
			case PRODUCT_TYPE_COURSE_PRODUCT:
				productTypeClass = "pCourseItem";
				break;
			case PRODUCT_TYPE_ISSUE_PRODUCT:
				productTypeClass = "pIssueItem";
				break;
			case PRODUCT_TYPE_PERMISSION_PRODUCT:
				productTypeClass = "pPermissionItem";
				break;
			case PRODUCT_TYPE_TOPIC_PRODUCT:
				productTypeClass = "pTopicItem";
				break;
			default:
				productTypeClass = "";
				logger.warn("No class for product type defined.");
		}
		return productTypeClass;
	}

}
