/*
 * Fills a read-only viewer page with the image URL and the cleaned annotation, loads it into the
 * web view, and scales it through a zoom function in the page's script. After loading,
 * finalizeLoadEditor fits the image without enlarging it and marks setup as done.
 */
package ch.miretec.ilp.vc.img;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.fo.CGSize;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.fo.UIWebView;

import java.util.Locale;

public class ILPPreviewAnnotationStrategy extends ILPAbstractImageAnnotationStrategy {

    private static final String htmlTemplateFilename =                      "templates/img/imageViewerTemplate.html";
    private static final String htmlEditorStylesFilename =                  "templates/img/imageViewerStyles.html";
    private static final String htmlEditorScriptsFilename =                 "templates/img/imageViewerScripts.html";
    private static final String htmlEditorStructureTemplateFilename =       "templates/img/imageViewerStructureTemplate.html";
    private static final String htmlEditorMetaFilename =                    "templates/img/imageViewerMeta.html";


    ILPPreviewAnnotationStrategy(UIWebView webView, UIImage image, String noteKey, String svg, ILPImageAnnotationViewController viewController) {
        super(webView, image, noteKey, svg, viewController);
    }

    @Override
    public void loadHTML() {
        String html = buildEditorHtml();
        // String.replace swaps every occurrence of the placeholder, not only the first.
        html = html.replace("${image.src}", this.getImageUrl());

        // The stored annotation is cleaned with the same helper that noteHasChanged applies before
        // comparing.
        String svg_json = ILPImageAnnotationHelper.cleanSvgJsonComment(this.svg);
        html = html.replace("${annotation.svg}", svg_json);

        if (html == null) {
            return;
        }

        // Bundle URLs in the page are rewritten for local resource loading before the page is
        // loaded against the base URL.
        html = ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(html);
        this.webView.loadHTMLString_baseURL(html, ILPBaseTypes.baseUrl());
    }
    
    
    @Override
    public String getTemplateName() {
        return htmlTemplateFilename;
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
        // Passes false so that a small image is never enlarged beyond its natural size on first
        // display.
        this.zoomFit(false);
        super.setFinalizeLoadEditorFinished(true);
    }

    @Override
    public void zoomFit(boolean enlarge) {
        CGSize webViewSize = this.webView.getSize();
        float scaleValue = ILPImageAnnotationHelper.calculateScaleForPreview(this.image, webViewSize);

        // For a helper scale of 1.8 the image stays at 1, while a scale of 0.5 still shrinks it.
        if (enlarge == false && scaleValue > 1) {  // don't enlarge image unless requested
            scaleValue = 1;
        }

        // English locale keeps a dot as decimal separator in the script call
        String setScaleFunction = String.format(Locale.ENGLISH, "zoom(%f);", scaleValue);
        if (this.webView.execute(setScaleFunction) != true) {
            logger.warn("Could not set zoomFit: " + setScaleFunction);
        }

        return;
    }

    @Override
    public void zoom(float scaleValue) {
        // NaN, zero or negative scales fall back to 1, so zoom(0) sends "zoom(1.000000);" since %f
        // prints six decimals.
        if (Float.isNaN(scaleValue) || scaleValue <= 0) {
            scaleValue = 1;
        }

        String setScaleFunction = String.format(Locale.ENGLISH,"zoom(%f);", scaleValue);
        if (this.webView.execute(setScaleFunction) != true) {
            logger.warn("Could not set zoom: " + setScaleFunction);
        }

        return;
    }
    
    @Override
    public String getStrategyName() {
        return "Preview annotation strategy";
    }
}
