package ch.miretec.ilp.vc.img;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.UserDefaults;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPInitializer;
import ch.miretec.ilp.co.ILPSettingsHelper;

import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * A strategy to load an image annotation editor into a web view and to retrieve the annotations from it.<br>
 * <br>
 * The abstract strategy provides only logic which is common to its implementors, e.g. building the editor html from
 * templates and resolving the url of the annotated image.
 */
public abstract class ILPAbstractImageAnnotationStrategy {

	static ILogger logger = ILPLogManager.getLogger(ILPAbstractImageAnnotationStrategy.class);
	private static final String defaultImageAnnotationEditorBasePath = "http://bundle/";
    private static final String imageAnnotationStructureTemplateFilename = "templates/img/imageAnnotationStructureTemplate.html";

    /**
     * Maps the code strings used by callers to editor types. get() never returns null: an unknown
     * or null code falls back to PREVIEW.
     */
    public static enum ImageAnnotationDirectType {

		IMAGE_ANNOTATION_DIRECT_DEFAULT("default"), //  default sketchpad editor, svg editor
		IMAGE_ANNOTATION_DIRECT_PREVIEW("preview"), //  preview
		IMAGE_ANNOTATION_DIRECT_SKETCHPAD("sketchpad"), //  sketchpad editor
		IMAGE_ANNOTATION_DIRECT_SVGEDITOR("svgEditor"), //  svg editor
		IMAGE_ANNOTATION_DIRECT_SVGEDITOR_STYLUS("svgEditorStylus"), // svg editor with stylus
		;
		
		/**
		 * Filled once, from every constant, when the enum class is initialised. Codes must stay
		 * unique, or a later constant silently replaces an earlier one here.
		 */
		private static final Map<String, ImageAnnotationDirectType>	lookup	= new HashMap<String, ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType>();
		static {
			for (ImageAnnotationDirectType s : EnumSet.allOf(ImageAnnotationDirectType.class)) {
				lookup.put(s.getCode(), s);
			}
		}
		
		private String code;

		ImageAnnotationDirectType(String code) {
			this.code = code;
		}
		
		public String getCode() {
			return code;
		}

		public static ImageAnnotationDirectType get(String code) {
			ImageAnnotationDirectType imgAnnotationType = lookup.get(code);
			if (imgAnnotationType == null) {
				// HashMap.get(null) also returns null, so a null code ends up here too.
				imgAnnotationType = IMAGE_ANNOTATION_DIRECT_PREVIEW; // show in a preview if type is not known
			}
			
			return imgAnnotationType;
		}
	}
    
	protected boolean							isFromFileSystem	= false;	// distinguish between images on file system or within workspace
	protected String							noteKey;					// a key to identify the note to load its content with that id
	protected String							svg;
	protected UIWebView							webView;
	protected UIImage							image;
	/**
	 * Starts false for each new strategy; only subclasses flip it, through the protected setter.
	 */
	private boolean								finalizeLoadEditorFinished;
	protected ILPImageAnnotationViewController	imageAnnotationViewController;

	ILPAbstractImageAnnotationStrategy(UIWebView webView, UIImage image, String svg, String noteKey,
			ILPImageAnnotationViewController imageAnnotationViewController) {
		this.webView = webView;
		this.image = image;
		this.svg = svg;
		this.noteKey = noteKey;
		this.finalizeLoadEditorFinished = false;
		this.imageAnnotationViewController = imageAnnotationViewController;
	}

	/**
	 * Same as the full factory, with DEFAULT as the direct type.
	 */
	public static ILPAbstractImageAnnotationStrategy createImageAnnotationEditor_inWebView(UIWebView webView, UIImage image, String svg,
			String noteKey, boolean canEdit, ILPImageAnnotationViewController iGuiNoteAdapter) {
		// image annotation editor editable depending on the note editable state
		return createImageAnnotationEditor_inWebView(webView, image, svg, noteKey, canEdit, iGuiNoteAdapter, ImageAnnotationDirectType.IMAGE_ANNOTATION_DIRECT_DEFAULT);
	}

	public static ILPAbstractImageAnnotationStrategy createImageAnnotationEditor_inWebView(UIWebView webView, UIImage image, String svg,
			String noteKeyOpt, boolean canEdit, 
			ILPImageAnnotationViewController iGuiNoteAdapter,
			ImageAnnotationDirectType imgAnnotationDirectType) {
		
		// Selection order matters. Preview is used whenever the note can't be edited or preview is
		// requested. After that, the external app and external file settings are checked before
		// any svg editor condition, so they win even over a requested SVGEDITOR type.
		ILPAbstractImageAnnotationStrategy strategy = null;
		
		//  if no direct type, use default
		if (imgAnnotationDirectType == null) {
			// A null type is treated as DEFAULT, which lets the sketchpad setting decide below.
			imgAnnotationDirectType = ImageAnnotationDirectType.IMAGE_ANNOTATION_DIRECT_DEFAULT;			
		}
		
		//  if note not editable within course set to preview mode
		if (!(canEdit && !imgAnnotationDirectType.equals(ImageAnnotationDirectType.IMAGE_ANNOTATION_DIRECT_PREVIEW))) {
	    	//  config to show everything in preview mode, only
	    	strategy = new ILPPreviewAnnotationStrategy(webView, image, svg, noteKeyOpt, iGuiNoteAdapter);

		} else {

			//  if exercise or drawing exercise and a custom sketchpad editor configured, then use ILPSketchpadAnnotationStrategy
	    	//  if exercise or drawing exercise must be shown directly with its sketchpad annotations
	    	if ( ((ILPSettingsHelper.instance().isExerciseDrawEditorSketchpad() && imgAnnotationDirectType.equals(ImageAnnotationDirectType.IMAGE_ANNOTATION_DIRECT_DEFAULT))
	    			||  imgAnnotationDirectType.equals(ImageAnnotationDirectType.IMAGE_ANNOTATION_DIRECT_SKETCHPAD)) && 
	    			(ILPImageAnnotationHelper.isCombinedSvgJsonText(svg) || StringHelper.isEmpty(svg)) ) {
				// Reached only when the svg is a combined svg/json text or empty; plain svg
				// content skips sketchpad here.
				strategy = new ILPSketchpadAnnotationStrategy(webView, image, svg, noteKeyOpt, iGuiNoteAdapter);

			} else if (ILPSettingsHelper.instance().isExerciseDrawEditorExternalApp()) {
				strategy = new ILPExternalEditorAnnotationStrategy(webView, image, svg, noteKeyOpt, iGuiNoteAdapter, true);
				
			} else if (ILPSettingsHelper.instance().isExerciseDrawEditorExternalFile()) {
				// false: only the parent folder of the svg is opened, not an app.
				strategy = new ILPExternalEditorAnnotationStrategy(webView, image, svg, noteKeyOpt, iGuiNoteAdapter, false);
			
			//  svg without json, or an svg editor configured or requested directly
	        } else if ( (ILPSettingsHelper.instance().isExerciseDrawEditorSketchpad() || imgAnnotationDirectType.equals(ImageAnnotationDirectType.IMAGE_ANNOTATION_DIRECT_SKETCHPAD))
							&& 	ILPImageAnnotationHelper.isOnlyContainingSVGText(svg)
							||	ILPSettingsHelper.instance().isExerciseDrawEditorSVG()
							||	imgAnnotationDirectType.equals(ImageAnnotationDirectType.IMAGE_ANNOTATION_DIRECT_SVGEDITOR)
							||	imgAnnotationDirectType.equals(ImageAnnotationDirectType.IMAGE_ANNOTATION_DIRECT_SVGEDITOR_STYLUS)
							||	ILPSettingsHelper.instance().isExerciseDrawEditorSVGStylus()
	                ) {
				// use svg annotation
				strategy = new ILPSVGAnnotationStrategy(webView, image, svg, noteKeyOpt, iGuiNoteAdapter);
				
			} else {
	        	//  for now use sketchpad, if unknown config was set
	    		logger.error("Undefined configuration to create imageAnnotationEditor. Returning sketchpad as a default.");	        	
	        	// Reached when editing is allowed but no configured editor matched the svg
	        	// content.
	        	strategy = new ILPSketchpadAnnotationStrategy(webView, image, svg, noteKeyOpt, iGuiNoteAdapter);
			}
        }
    	
        return strategy;
    }
	
	public String getBasePath() {
		// Also used as the base URL when the html is loaded into the web view.
		return defaultImageAnnotationEditorBasePath;
    }

    /**
     * Builds the editor html and loads it into the web view.
     */
    public void loadHTML() {
    	
        String editorHTML = buildEditorHtml();
        
        URL url = null;
        try {

            // Off unless the "dumpHtml" default is set. The dump happens before loading, so it is
            // written even if loading then fails.
            if (UserDefaults.globalDefaults().booleanForKey("dumpHtml", false)) {
            	
                // write html to disk
                ILPInitializer.instance().dumpHtml(editorHTML, "imageAnnotation.html");
            }
        	// Any exception from building the URL, dumping or loading is only logged; the web view
        	// is then left without the editor page.
        	url = new URL(defaultImageAnnotationEditorBasePath);
            webView.loadHTMLString_baseURL(editorHTML, url);

        } catch (Exception ex) {
            logger.error("Could not dump or load the image annotation editor html.", ex);
        }
    }

    /**
     * Ask the webView to retrieve the content of the editor for the note key.
     * Returns an empty string if the webView can't provide the content.
     */
    public String retrieveAnnotation() {
    	
    	// Stays empty when the web view is not a UIWebViewSearchWeb or getContent throws.
    	String contentText = "";
    	try {
    		contentText = ((UIWebViewSearchWeb) webView).getContent(noteKey);

    	} catch (Exception ex) {
    		logger.debug("Could not cast webView to UIWebViewSearchWeb. Returning empty content.", ex);
    	}
    	
        return contentText;
    }


    public abstract void finalizeLoadEditor();

    public abstract void zoom(float zoomFactor);
    
    public abstract void zoomFit(boolean zoomToFit);

    public abstract String getStrategyName();
    
    /**
     * The template name holding this strategy's html.
     * @return The name of the template.
     */
    @Deprecated
    public abstract String getTemplateName();

    /**
     * The template name of the html meta tags.
     * @return The name of the template.
     */
    public abstract String getEditorMetaFileName();

    public abstract String getEditorStylesFileName();

    public abstract String getEditorScriptsFileName();

    public abstract String getEditorStructureTemplateFileName();

    /**
     * Loads the structure template and replaces its template vars starting with '$' with additional templates and values, e.g.:<br>
     * <ul>
     * <li>${editorScripts}</li>
     * <li>${editorStyles}</li>
     * <li>${editorStructure}</li>
     * </ul>
     * @return The editor html.
     */
    protected String buildEditorHtml() {
        
    	// Order matters. ${basePath} is replaced before the snippets are inserted, so a
    	// ${basePath} inside meta, scripts, styles or structure templates stays unreplaced.
    	// ${language.code} and ${titleTag} are replaced last, so they also work inside inserted
    	// snippets.
    	String html = loadTemplateWithName(imageAnnotationStructureTemplateFilename);
        html = fillBasePath(html);
        html = fillEditorMeta(html);
        html = fillEditorScripts(html);
        html = fillEditorStyles(html);
        html = fillEditorStructureTemplate(html);
        // Runs after all snippets are inserted, so their bundle URLs are encoded too.
        html = ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(html);
        html = fillLanguageCode(html);
        html = fillTitleTag(html);
        
        return html;
    }

    protected String fillBasePath(String html) {
    	
        return html.replace("${basePath}", this.getBasePath());
    }

    private String fillEditorMeta(String html) {
    	
        // String.replace replaces every occurrence. It throws NullPointerException if no bundle
        // holds the template, since loadTemplateWithName then returns null.
        return html.replace("${editorMeta}", this.loadTemplateWithName(this.getEditorMetaFileName()));
    }

    private String fillEditorScripts(String html) {
        
    	return html.replace("${editorScripts}", this.loadTemplateWithName(this.getEditorScriptsFileName()));
    }

    private String fillEditorStyles(String html) {
        
    	return html.replace("${editorStyles}", this.loadTemplateWithName(this.getEditorStylesFileName()));
    }

    private String fillEditorStructureTemplate(String html) {
        
    	return html.replace("${editorStructure}", this.loadTemplateWithName(this.getEditorStructureTemplateFileName()));
    }

    private String fillTitleTag(String html) {
        
    	// The title tag placeholder is always removed.
    	return html.replace("${titleTag}", "");
    }
    
    protected String getImageUrl() {
    	
    	// Stays empty when there is no image.
    	String imageUrl = "";
    	if (image != null) {
    		
    		if (isFromFileSystem) {

            	/*  the image is located on the file system and served as a local image resource
            	 */
            	imageUrl = ILPBaseTypes.localhostUrlString() + "imageresource/" + image.getName();

        	} else {
        		if (image.hasURL()) {
        			imageUrl = image.getUrl().toString();

        		} else {
                	/*  create a resource to access a local image located within a workspace -> http://localhost/image-filename
                	 */
                	imageUrl = ILPBaseTypes.localhostUrlString() + image.getName();
        		}
        	}
    	}
    	
    	return imageUrl;
    }

    /**
     * Looks in three places and takes the first hit: the app-code-customised name in the app
     * config bundle, the plain name in the app config bundle, then the config bundle. Returns null
     * if none has it.
     */
    protected String loadTemplateWithName(String resourceNameExt){
    	
    	String contentsOfBundleResource;
    	
  	  	String baseFileName = StringHelper.extractLeadingString_beforeLast(resourceNameExt, "/");
  	  	String additionalSubdirForCustomization = ApplicationConfig.instance().getString("ILPView.app.code");
  	  	String basePath = StringHelper.extractTrailingString_after(resourceNameExt, "/");
  	  	// The app code plus "_" is prefixed to the trailing part of the name; the leading part
  	  	// comes before the last "/".
  	  	String fileNameOsCustomized = baseFileName + "/" + additionalSubdirForCustomization + "_" + basePath;
  	  	
  	  	//   application customized bundle
  	  	contentsOfBundleResource = FileHelper.contentsOfAppConfigBundleResource(fileNameOsCustomized);

  	  	//  application cross platform
  	  	if (contentsOfBundleResource == null) {
  	  		contentsOfBundleResource = FileHelper.contentsOfAppConfigBundleResource(resourceNameExt);
  	  	}
  	  	
  	  	//  config bundle
  	  	if (contentsOfBundleResource == null) {
        	contentsOfBundleResource = FileHelper.contentsOfConfigBundleResource(resourceNameExt);
        }
        
        return contentsOfBundleResource;
    }

    private String fillLanguageCode(String html) {
        
    	return html.replace("${language.code}", ILPBaseSettingsHelper.instance().appLanguageCode());
    }

    protected boolean isFinalizeLoadEditorFinished() {
        return finalizeLoadEditorFinished;
    }

    protected void setFinalizeLoadEditorFinished(boolean finalizeLoadEditorFinished) {
        this.finalizeLoadEditorFinished = finalizeLoadEditorFinished;
    }
    
    public void setFromFileSystem(boolean isFromFileSystem){
    	this.isFromFileSystem = isFromFileSystem;
    }
}
