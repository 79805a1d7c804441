/*
 * Drives a sketchpad-based image annotation editor inside a web view: it supplies fixed template
 * paths and, once the page is loaded, sends the page a sequence of JavaScript commands.
 * finalizeLoadEditor first sets the background image when an image exists, then sets up the editor
 * with the note key and app language, then loads the stored or default sketch JSON, and finally
 * marks loading as finished in the superclass. Zooming is a no-op in this strategy.
 */
package ch.miretec.ilp.vc.img;

import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.fo.CGSize;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.fo.UIWebView;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ILPSketchpadAnnotationStrategy extends ILPAbstractImageAnnotationStrategy {

    private final static String htmlTemplateFilename = "templates/img/imageAnnotationSketchpadTemplate.html";
    private final static String htmlEditorMetaFilename = "templates/img/imageAnnotationSketchpadEditorMeta.html";
    private final static String htmlEditorStylesFilename = "templates/img/imageAnnotationSketchpadEditorStyles.html";
    private final static String htmlEditorScriptsFilename = "templates/img/imageAnnotationSketchpadEditorScripts.html";
    private final static String htmlEditorStructureTemplateFilename = "templates/img/imageAnnotationSketchpadEditorStructureTemplate.html";


    ILPSketchpadAnnotationStrategy(UIWebView webView, UIImage image, String annoKey, String svgText, ILPImageAnnotationViewController imageAnnotationViewController) {
        super(webView, image, annoKey, svgText, imageAnnotationViewController);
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
    public void zoom(float deltaY) {
        // this method is not supported by this Strategy
    }

    @Override
    public void zoomFit(boolean fit) {
        // this method is not supported by this Strategy
    }

    @Override
    public void finalizeLoadEditor() {
        CGSize size = webView.getSize();

        String imageUrl = "";
        // With no image, the URL stays empty and the ratio stays 1, and loadSketch below still
        // receives these defaults.
        float widthRatio = 1F;
        if (image!=null) {
            imageUrl = this.getImageUrl();
            // Escape backslashes so the url can be used inside the generated javascript command.
            final String escapedUrl = imageUrl.replace("\\", "\\\\");
            widthRatio = ILPImageAnnotationHelper.calculateScale(imageUrl, size);
            // Locale.ENGLISH keeps the %f decimal point a dot, so a ratio of 0.5 is sent as
            // 0.500000 and not 0,500000, which JavaScript would split into two arguments.
            String backgroundCmd = String.format(Locale.ENGLISH, "setBackgroundImage('%s','%s', %f)", noteKey, escapedUrl, widthRatio);
            if (!webView.execute(backgroundCmd))
                logger.error("Could not setBackgroundImage: " + backgroundCmd);
        }

        String language = ILPBaseSettingsHelper.instance().appLanguageCode();
        String setupCmd = String.format(Locale.ENGLISH, "setupEditor('%s', '%s') ;", noteKey, language);
        // A failed command is only logged, and the remaining commands still run.
        if (!webView.execute(setupCmd))
            logger.error("Could not setupEditor: " + setupCmd);

        String sketchPadJson = ""; // defaults
        // Saved annotation text yields sketchpad JSON only when it is in the combined format;
        // otherwise, or when the extracted JSON is blank, the default colour palette below is
        // used.
        if (ILPImageAnnotationHelper.isCombinedSvgJsonText(svg))
            sketchPadJson = ILPImageAnnotationHelper.extractSketchpadJsonFrom(svg);
        if (StringUtils.isBlank(sketchPadJson))
            sketchPadJson = "{\"colors\":{\"primary\":\"hsla(0, 0%, 0%, 1)\",\"secondary\":\"hsla(0, 0%, 100%, 1)\",\"background\":\"#fbfbfb\"}}";

        // As the incoming String sketchPadJson will be put as an argument in a call like loadSketch('...', '{{sketchPadJson}}', ...), we need to escape the quotes
        String sketchPadEscapedJson = sketchPadJson.replace("'", "\\'");
        // Additionally escape the \" because the inner quotes are not escaped
        sketchPadEscapedJson = sketchPadEscapedJson.replace("\\\"", "\\\\\"");
        // Turns the two-character JSON escape \n into a marker token, because inside the
        // single-quoted JavaScript literal it would become a real line break and break the JSON
        // string.
        sketchPadEscapedJson = encodeNewLineCharactersForSketchpad(sketchPadEscapedJson);

        // The image URL is escaped again here because imageUrl still holds the unescaped value and
        // escapedUrl exists only inside the image branch.
        String loadSketchCmd = String.format(Locale.ENGLISH, "loadSketch('%s', '%s', '%s', %f);", noteKey, sketchPadEscapedJson, imageUrl.replace("\\", "\\\\"), widthRatio);
        if (!webView.execute(loadSketchCmd))
            logger.error("Could not loadSketch: " + loadSketchCmd);

        // Set even when commands above failed, since those failures are only logged.
        super.setFinalizeLoadEditorFinished(true);

    }

    private String encodeNewLineCharactersForSketchpad(String s) {
        return s.replace("\\n", "===!newline!===");
    }

    @Override
    public String getStrategyName() {
        return "Sketchpad annotation strategy";
    }


}
