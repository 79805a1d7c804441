/*
 * Sets up an in-page SVG annotation editor whose template, meta, style, script and structure files
 * and resource base path come from one of two sets chosen by a platform check. finalizeLoadEditor
 * runs setupEditor, sets a localized usage dialog text on non-Android platforms, then hands the
 * note key, annotation and image URL to loadSvg and marks setup as done. Zoom requests are
 * ignored.
 */
package ch.miretec.ilp.vc.img;

import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.CGSize;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.he.ImageHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ILPSVGAnnotationStrategy extends ILPAbstractImageAnnotationStrategy {


    private static final String htmlTemplateFilenameSVGEdit =                                  "templates/img/imageAnnotationSVGEditTemplate.html";
    private static final String htmlTemplateFilenameMethodDraw =                               "templates/img/imageAnnotationMethodDrawTemplate.html";

    /**
     * These constants are computed once when the class is initialized, so the platform choice does
     * not change while the class stays loaded.
     */
    private static final String htmlTemplateFilename =                                         SystemHelper.isAndroidSystem() ? htmlTemplateFilenameMethodDraw : htmlTemplateFilenameSVGEdit;
    private static final String htmlEditorMetaFilename =                                       SystemHelper.isAndroidSystem() ? "templates/img/imageAnnotationMethodDrawMeta.html" : "templates/img/imageAnnotationSVGEditMeta.html";
    private static final String htmlEditorStylesFilename =                                     SystemHelper.isAndroidSystem() ? "templates/img/imageAnnotationMethodDrawStyles.html" : "templates/img/imageAnnotationSVGEditStyles.html";
    private static final String htmlEditorScriptsFilename =                                    SystemHelper.isAndroidSystem() ? "templates/img/imageAnnotationMethodDrawScripts.html" : "templates/img/imageAnnotationSVGEditScripts.html";
    private static final String htmlEditorStructureTemplateFilename =                          SystemHelper.isAndroidSystem() ? "templates/img/imageAnnotationMethodDrawStructureTemplate.html" : "templates/img/imageAnnotationSVGEditStructureTemplate.html";

    /**
     * Base path for the editor's resources, chosen by the same platform check as the template
     * files.
     */
    private static final String htmlEditoreBasePath =                                          SystemHelper.isAndroidSystem() ? "http://bundle/methoddraw/" : "http://bundle/svgedit/";


    ILPSVGAnnotationStrategy(UIWebView webView, UIImage image, String noteKey, String svg, ILPImageAnnotationViewController viewController) {
        super(webView, image, noteKey, svg, viewController);
    }

    @Override
    public String getTemplateName() {
        return htmlTemplateFilename;
    }

    @Override
    public String getBasePath() {
        return htmlEditoreBasePath;
    }


    @Override
    public String getEditorMetaFileName() {
        return htmlEditorMetaFilename;
    }

    @Override
    public String getEditorStylesFileName() {
        return htmlEditorStylesFilename;
    }

    @Override
    public String getEditorScriptsFileName() {
        return htmlEditorScriptsFilename;
    }

    @Override
    public String getEditorStructureTemplateFileName() {
        return htmlEditorStructureTemplateFilename;
    }

    @Override
    public void finalizeLoadEditor() {
        // setup editor
        if (this.webView.execute("setupEditor();") != true) {
            logger.error("Could not setupEditor: setupEditor();");
        }

        // set informative dialog box
        if (SystemHelper.isAndroidSystem() == false) {
            // Apostrophes in the localized text are escaped because the text is placed inside a
            // single-quoted script literal.
            String jsString = String.format("setUsageInfoDialogText('%s');", StringHelper.replaceAposWithEscapedApos(LocalizedString.getInstance().lookup("message.dialog.svgeditor.usage.info")));
            if (this.webView.execute(jsString) != true) {
                logger.error("Could not setUsageInfoDialogText(): " + jsString);
            }
        }

        // load image and annotation in editor
        String imageUrlString = this.getImageUrl().replace("\\", "\\\\");
        // Single quotes are escaped so the annotation cannot end the '%s' literal in
        // loadSvg early.
        String annotationString = StringHelper.prepareStringForJavaScriptExecution(this.prepareAnnotation());
        // The image URL has its backslashes doubled so that a path such as C:\img\a.png stays
        // intact inside the script string; the note key is inserted as is.
        String jsString = String.format(Locale.ENGLISH, "loadSvg ('%s', '%s', '%s') ;", this.noteKey, annotationString, imageUrlString);
        if (this.webView.execute(jsString) != true) {
            logger.error("Could not loadSvg: " + jsString);
        }

        // Set after the script calls whether or not they succeeded, so failures show up only in
        // the log.
        super.setFinalizeLoadEditorFinished(true);

        return;
    }


    /**
     * Blank stored text yields an empty one-layer SVG sized to the image, combined SVG/JSON text
     * is reduced by the helper, and any other text is returned unchanged.
     */
    private String prepareAnnotation() {
        String svg_str = this.svg;

        String imageUrlString = this.getImageUrl();
        CGSize imageSize = !StringHelper.isEmpty(imageUrlString) ? ImageHelper.imageSizeOfImageWithUrlString(imageUrlString) : null;

        // 800 by 600 is used when the image URL is empty or its size cannot be read.
        float imageWidth = 800;
        float imageHeight = 600;
        if (imageSize != null) {
            imageWidth = imageSize.width;
            imageHeight = imageSize.height;
        }

        if (StringUtils.isBlank(svg_str)) {
            // Sizes are truncated to int, so an image of 1024.7 by 768 gives width 1024 and height
            // 768.
            svg_str = String.format("<svg width=\"%d\" height=\"%d\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns=\"http://www.w3.org/2000/svg\"><g><title>Layer 1</title></g></svg>", (int) imageWidth, (int) imageHeight);
        } else if (ILPImageAnnotationHelper.isCombinedSvgJsonText(svg_str)) {
            svg_str = ILPImageAnnotationHelper.cleanSvgJsonComment(svg_str);
        }

        return svg_str;
    }

    @Override
    public String getStrategyName() {
        return "SVG editor annotation strategy";
    }

    // no zoom functions available for SVG editor
    @Override
    public void zoomFit(boolean enlarge) {
        return;
    }

    @Override
    public void zoom(float scaleValue) {
        return;
    }
}
