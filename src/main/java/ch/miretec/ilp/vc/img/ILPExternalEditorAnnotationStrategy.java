package ch.miretec.ilp.vc.img;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.GDataXMLException;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.base.he.ImageHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.co.ILPSettingsHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * A strategy to prepare an svg file handled externally by another app.<br>
 * <br>
 * The strategy opens the external app, provided with the svg file.<br>
 * <br>
 * The controller asks the strategy to retrieve the content from the external file or app,
 * e.g. via a 'retrieveAnnotation' action.<br>
 * <br>
 * If no external app is to be opened, the strategy opens the parent folder of the SVG annotation
 * so that the user is able to open it manually<br>
 *
 */
public class ILPExternalEditorAnnotationStrategy extends ILPAbstractImageAnnotationStrategy {

	/**
	 * Filled into the background template as ${id}. retrieveAnnotation matches it with contains()
	 * to strip the background again, so it must not occur in user content.
	 */
	private static final String	BACKGROUND_IMG_ID					= "bg_image_57123";
	private static final String IMAGE_ANNOTATION_TEMP_NAME			= "annotation";
	private static final String	htmlEditorMetaFilename				= "templates/img/imageAnnotationExternalEmpty.html";
	private static final String	htmlEditorScriptsFilename			= "templates/img/imageAnnotationExternalScripts.html";
	private static final String	htmlEditorStructureTemplateFilename	= "templates/img/imageAnnotationExternalStructureTemplate.html";
	private static final String	htmlEditorStylesFilename			= "templates/img/imageAnnotationExternalStyles.html";
	private static final String	svgBackgroundImageTemplateFilename	= "templates/img/imageAnnotationExternalSVGBackgroundImageTemplate.svg";
	private static final String	svgTemplateFilename					= "templates/img/imageAnnotationExternalSVGTemplate.svg";

	/**
	 * May be swapped for a randomly suffixed file if the first write fails. retrieveAnnotation
	 * reads whichever file is current.
	 */
	private File imageFile;
	private File svgFile;
	private boolean  openApp;  //  open an external app, not only the parent folder
	
	ILPExternalEditorAnnotationStrategy(UIWebView webView,
			UIImage image, String svg, String noteKey,
			ILPImageAnnotationViewController iGuiNoteAdapter,
			boolean openApp) {
		
		super(webView, image, svg, noteKey, iGuiNoteAdapter);
		this.openApp = openApp;
	}

	/**
	 * @see ch.miretec.ilp.vc.img.ILPAbstractImageAnnotationStrategy#loadHTML()
	 */
	@Override
	public void loadHTML() {
		
		// This strategy builds no editor html; it writes files and opens them outside the web
		// view.
		loadExternal();
		
		ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.openExternally");

		//	await user response to close the note
		int external = ILPBaseRegistry.instance().getViewHelper().askOptionCode(
				"title.svg.external.editor",	// title
				"label.svg.external.editor",	// reason of asking
				"label.svg.external.editor.takover",	// first option
				"label.svg.external.editor.abort"	// second option
				);
		
        // Option 0 is the take-over option. storeAnnotation then reads the external file back
        // through retrieveAnnotation.
        if (external == 0){	// if the user answered to import the external file 
        	
            // update the noteValue with the content of the file before closing
            imageAnnotationViewController.storeAnnotation();
        }
	}
	
	public void loadExternal() {
		// Files are grouped per note: <tmp>/svg/<basename>/annotation.svg and annotation.<ext>.
		String identificationBasename = StringHelper.pruneAllExceptNumbersAndLetters(imageAnnotationViewController.getIdentificationBasename(), "_");
		String imageMimeType = image != null ? ConverterUtil.mimeTypeForFilename(image.getName()) : null;
		// The image extension comes from the mime type of the image name, so the converted copy
		// gets a matching extension.
		String imageFileExt = ConverterUtil.getFileExtensionForMimeType(imageMimeType);
		try {
        	// create SVG
            svgFile = new File(ILPBaseTypes.getWorkspaceProfileTmpFolder() + "/svg/" + identificationBasename + "/" + IMAGE_ANNOTATION_TEMP_NAME + ".svg");
        	imageFile = new File(ILPBaseTypes.getWorkspaceProfileTmpFolder() + "/svg/" + identificationBasename + "/" + IMAGE_ANNOTATION_TEMP_NAME + "." + imageFileExt);

        	// With no image, a blank svg gets the template at 800x600; an existing svg is kept as
        	// is.
        	if (image != null) {
                // set image dimensions
                setSvgWithBackgroundImage();
            } else {
                // set standard dimensions
                setSvg();
            }

            // write SVG to the temp folder
            try {
            	FileUtils.writeStringToFile(svgFile, svg, "UTF8");
            	
            } catch (Exception ex){
            	logger.warn("Could not write to svg file. Might be open by another process." + ex);
            	
            	// Example fallback name: annotation12345.svg. If this second write also fails, the
            	// IOException reaches the outer catch and the user gets a file error notice.
            	int random_int = RandomUtils.nextInt();

            	svgFile = new File(ILPBaseTypes.getWorkspaceProfileTmpFolder() + "/svg/" + identificationBasename + "/" + IMAGE_ANNOTATION_TEMP_NAME + random_int + ".svg");
            	logger.info("Writing svg to random file: " + svgFile);
            	FileUtils.writeStringToFile(svgFile, svg, "UTF8");
            }
            
        	if (image != null) {
	            File tempImage = null;
	            try {
	            	// write image file
	            	tempImage = File.createTempFile("image", ".tmp");
					FileHelper.writeFile(tempImage, image.getData());
					ImageHelper.convertFormat(tempImage.getAbsolutePath(), imageFile.getAbsolutePath(), imageFileExt);
	            }
	            catch (Exception ex) {
	            	logger.error("Could not convert image to " + imageFileExt, ex);
	            }
	            finally {
	            	if (tempImage != null) {
	            		tempImage.delete();
	            	}
	            }
        	}

        	// open svg file externally
            openSvgExternally();
            
        } catch (IOException ex) {
        	// Either file may still be null here, depending on how far the step got.
        	String fileInfo = String.format(Locale.ENGLISH, "(%s | %s)", svgFile, imageFile);
			ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.image.annotation.fileError", fileInfo);
			logger.warn("Could not write svg file: " + svgFile + " or " + imageFile, ex);
        }
	}

	private void setSvg() {
		// Only a blank svg is replaced; existing content is left untouched.
		if (StringHelper.isBlank(svg)) {
			svg = loadTemplateWithName(svgTemplateFilename);
			svg = svg.replace("${backgroundTemplate}", "");
			// TODO: find out SVG dimension
			svg = svg.replace("${width}", "800");
			svg = svg.replace("${height}", "600");
        }
	}

	/**
	 * Creates the background with image tag and image size and inserts it into
	 * the SVG. If no SVG exists a new one is created.
	 */
	private void setSvgWithBackgroundImage() {
        // Any failure is only logged, which may leave svg partly substituted.
        try {
        	String backgroudTemplate = loadTemplateWithName(svgBackgroundImageTemplateFilename);
        	
        	// insert background image tag into existing svg tag
        	if (StringUtils.isNotBlank(svg)) {
        		// use custom 1st svg tag
        		String svgTag = StringHelper.firstMatchingString(svg, "(<svg[^>]*?>)");
        		if (svgTag != null) {
        			// The background is inserted right after the first opening svg tag. Without
        			// such a tag the svg stays unchanged apart from the placeholder replacement
        			// below.
        			svg = StringHelper.replaceFirstOccurrenceOfString_withString_inString(svgTag, svgTag + "\n" + backgroudTemplate, svg);
        		}
        	}

        	// create a new svg
        	else {
        		// use standard template
        		svg = loadTemplateWithName(svgTemplateFilename);
        		svg = svg.replace("${backgroundTemplate}", backgroudTemplate);
        	}

        	//  set the image size
        	svg = svg.replace("${width}", String.valueOf((int) image.size().width));
            // The placeholders are replaced across the whole svg, including the original content.
            // Sizes are truncated, e.g. a width of 640.7 becomes 640.
            svg = svg.replace("${height}", String.valueOf((int) image.size().height));
            svg = svg.replace("${path}", imageFile.getAbsolutePath());
            svg = svg.replace("${filename}", imageFile.getName());
            svg = svg.replace("${id}", BACKGROUND_IMG_ID);

        } catch (Exception ex) {
            logger.error("Could not set svg with background image.", ex);
        }
    }

	/**
	 * Opens the svg file with the external app, or its parent folder.
	 */
	private void openSvgExternally() {
		
		//  only opened externally on windows and mac
		if (SystemUtils.IS_OS_WINDOWS || SystemUtils.IS_OS_MAC) {
			if (openApp) {
				// A configured executable path takes precedence over the system's default app for
				// svg files.
				if (ILPSettingsHelper.instance().hasDrawEditorExecutablePath()) {
					openFileWithConfiguredInkscapePath();
				} else {
					ILPBaseRegistry.instance().getResourceHelper().openFileExternally(svgFile);
				}
			}
			else {
				ILPBaseRegistry.instance().getResourceHelper().openFileExternally(svgFile.getParentFile());
			}
		}
	}

	private void openFileWithConfiguredInkscapePath() {
		String inkscapePath = ILPSettingsHelper.instance().getDrawEditorExecutablePath();
		String[] cmd = { inkscapePath, svgFile.toString() };
        try {
            // execute the command
            Runtime.getRuntime().exec(cmd);
            logger.info("Open svg: " + svgFile.getName() + " with configured inkscape path: " + ILPSettingsHelper.instance().getDrawEditorExecutablePath());
        }
        catch (IOException ex) {
        	logger.error("Could not open svg: " + svgFile + ", with inkscape path: " + inkscapePath, ex);            
        }
	}
	
	/**
	 * Nothing is loaded into the web view, so there is nothing to finalize or zoom.
	 */
	@Override
	public void finalizeLoadEditor() {

	}

	@Override
	public void zoom(float zoomFactor) {

	}

	@Override
	public void zoomFit(boolean zoomToFit) {

	}

	@Override
	public String getTemplateName() {
		return "";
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
	
	/**
	 * Returns the edited svg with background groups removed and width/height/viewBox and
	 * apostrophes normalised. Returns null if the file can't be read.
	 */
	@Override
	public String retrieveAnnotation() {	    
	    try {
	    	String svgText = FileHelper.contentsOfFile(svgFile);
	        
	    	GDataXMLDocument doc;
			try {
				doc = new GDataXMLDocument(svgText);
			} catch (GDataXMLException e1) {
				logger.warn("Could not parse svg at:" + svgFile.getAbsolutePath());
				doc = null;
			}
	        
	        if (doc != null) {
	        	GDataXMLElement rootElem = doc.getRootElement();
		        // remove the groups holding the background image from the svg
				List<GDataXMLElement> gTagList = rootElem.elementsForName("g");
				String strippedSvgText = null;
				
				// iterate over all group elements
				if (gTagList != null) {
					for (GDataXMLElement gTagElem : gTagList) {
						String id = gTagElem.attributeForName("id") != null ? gTagElem.attributeForName("id").getValue() : null;
						// A group is removed when its own id contains the background id, or when
						// one of its image elements' ids does.
						if (id != null && id.contains(BACKGROUND_IMG_ID)) {
							rootElem.removeElement(gTagElem);
							strippedSvgText = rootElem.asXMLText();
							break;
						}
						List<GDataXMLElement> imgElems = gTagElem.elementsForName("image");
						// iterate over all image elements
						if (imgElems != null) {
							for (GDataXMLElement imgElem2 : imgElems) {
								id = imgElem2.attributeForName("id") != null ? imgElem2.attributeForName("id").getValue() : null;
								if (id != null && id.contains(BACKGROUND_IMG_ID)) {
									rootElem.removeElement(gTagElem);
									strippedSvgText = rootElem.asXMLText();
									break;
								}
							}
						}
					}
				}

				// use the svg without the image element if it was removed
				if (strippedSvgText != null) {
					svgText = strippedSvgText;
				}
	        } else {
	        	// Unparseable content is passed on as null.
	        	svgText = null;
	        }
			
			//   TODO: check if the annotations are valid, by checking, that the annotation contains an annotated svg inside
			//   	   if not, displayNotice("The content of your chosen file {file} doesn't seem to be an image annotation.") 
			
			svgText = ILPImageAnnotationHelper.setSVGWidthHeightAsViewBox(svgText);
			svgText = ILPImageAnnotationHelper.setViewBoxAsWidthHeight(svgText);
	    	//  replace apostrophes in attributes and text nodes
	    	svgText = ILPImageAnnotationHelper.replaceAposInAttributes(svgText, "");
			svgText = ILPImageAnnotationHelper.replaceAposInTextNodes(svgText);

			return svgText;
	        
	    } catch (IOException ex) {
	        Helper.logActionText_withException("Could not retrieve the content of the svg file: " + svgFile, ex);
	        ILPBaseRegistry.instance().getViewHelper().alertWarningCode("message.read.file.error", svgFile);
	    }
	    
	    // Reached only after the read error was shown to the user.
	    return null;
	}

	@Override
	public String getStrategyName() {
		return "External editor annotation strategy";
	}

}
