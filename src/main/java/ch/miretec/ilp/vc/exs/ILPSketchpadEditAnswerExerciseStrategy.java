/*
 * Shows a drawing answer on top of a background image taken from the question's template answer,
 * working in two phases. loadAnswer builds the page from the sketchpad template. It also records
 * the question reference, the JavaScript-ready answer text and the encoded background URL in three
 * parallel lists. finalizeLoadExercise later walks those lists and runs JavaScript in the web view
 * to set the background, set up the editor and load the sketch, scaled to the view width. resizeTo
 * recomputes that scale for a new size. loadAnswer must run first, because it creates the lists
 * the other two read; loadExercise_answerDisplayMode does nothing here.
 */
package ch.miretec.ilp.vc.exs;

import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.fo.CGSize;
import ch.miretec.ilp.base.he.ImageHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPResourceHtmlEmbedder;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.vc.img.ILPImageAnnotationHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ILPSketchpadEditAnswerExerciseStrategy extends ILPAbstractExerciseStrategy {

	private static ILogger logger = ILPLogManager.getLogger(ILPSketchpadEditAnswerExerciseStrategy.class) ;
	
	private static String htmlTemplateFilename = "exerciseSketchpadEditAnswerTemplate.html" ;

	/**
	 * questionReferences, answerTexts and backgroundUrls are parallel: entry i of each belongs to
	 * the same answer.
	 */
	private List<String> questionReferences ;
	
	private List<String> answerTexts ;
	private List<String> backgroundUrls ;
	
	
	// Abstract override methods
	// -------------------------
	@Override
	public void loadExercise_answerDisplayMode (ILPExercise mo_exercise, ExerciseAnswerDisplayMode displayMode) throws PersistenceException {
		// Do nothing
	}
	

	@Override
	public void loadAnswer (ILPAnswer answer) throws PersistenceException {
		
		ILPCourseManager.instance() ;
		
		StringBuffer buffer = new StringBuffer(400) ;

        // The lists are recreated on each call, so only the latest answer is kept; a null answer
        // returns with them empty, so finalizing and resizing then do nothing.
        questionReferences = new ArrayList<String>(3) ;
        answerTexts = new ArrayList<String>(3) ;
        backgroundUrls = new ArrayList<String>(3) ;
	
        if (answer == null) {
        	return ;
        }
        
        ILPAnswer templateAnswer ;
        // Falls back to the course manager when no detail view controller is attached.
        if (exerciseDetailViewController != null) {
        	templateAnswer = exerciseDetailViewController.fetchAnswerWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE, answer.getQuestion());
        } else {
            templateAnswer = ILPCourseManager.instance().fetchAnswerWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE, answer.getQuestion());
        }
        
		String answerText ;
		if (answer.getText() != null) {
			answerText = answer.getText();
		} else {
			answerText = "" ;
		}

		
		// If the answer contains only SVG text, show a not-compatible message instead of loading it.
		if (ILPImageAnnotationHelper.isOnlyContainingSVGText(answerText)) {
	        String html = String.format("<?xml version='1.0' encoding='utf-8'?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta content=\"http://www.w3.org/1999/xhtml; charset=utf-8\" http-equiv=\"Content-Type\"/></head><body><p style='text-align:center;font-family:Helvetica;font-size:2em;margin:5em;'>%s</p></body></html>", LocalizedString.getInstance().lookup("message.exercise.svg.not.compatible")) ;
			webView.loadHTMLString_baseURL(html, null);
			// Returning here also leaves the lists empty, so finalizeLoadExercise loads no sketch
			// for this answer.
			return ;
		}

		
		// Retrieve the template answer in order to get the url of the background image
		String backgroundUrl ;
		if (templateAnswer != null) {
			// The background is the first src="…" value in the template answer's HTML; for
			// example, <img src="a.png"> yields a.png.
			backgroundUrl = StringHelper.extractStringFrom_after_until(templateAnswer.getText(), "src=\"", "\"") ;
		} else {
			backgroundUrl = "" ;
		}
		// A null extraction result falls back to an empty string before encoding, and the encoded
		// form is what the JavaScript calls receive later.
		String backgroundUrlEncoded = ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(backgroundUrl!=null?backgroundUrl:"") ;
		backgroundUrls.add(backgroundUrlEncoded);
		
		
		// Replace the placeholders
		String html = buffer.toString()
				.replace("${question.reference}", answer.getQuestion().getReference())
				.replace("${answer.text}", answerText)
				.replace("${exercise.image.url}", backgroundUrlEncoded)
				;
		buffer.setLength(0) ;
		buffer.append(html) ;
		
		questionReferences.add(answer.getQuestion().getReference()) ;
		// Prepared for embedding inside the quoted JavaScript arguments built in
		// finalizeLoadExercise.
		String answerTextForJavaScript = StringHelper.prepareStringForJavaScriptExecution(answerText) ;
		answerTexts.add(answerTextForJavaScript);
		
		String template = loadTemplateWithName(htmlTemplateFilename).replace("${text}", buffer) ;
		html = ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(template) ;		
		html = fillLanguageCode(html, answer.getQuestion().getExercise()) ;
		
		try {
			// Loads the page with a bundle base URL so relative resource paths in the template
			// resolve against it; a malformed URL is only logged.
			webView.loadHTMLString_baseURL(html, new URL("http://bundle/"));
		} catch (MalformedURLException e) {
			logger.error("Malformed url");
		}

	}
	
	
	@Override
	public void finalizeLoadExercise(ILPExercise exercise) throws SystemException {
	
		super.finalizeLoadExercise(exercise) ;
		
		String languageCode = ILPBaseSettingsHelper.instance().appLanguageCode() ;
		
		for (int index = 0; index < questionReferences.size(); index++) {
			
			String questionReference = questionReferences.get(index) ;
			String answerText = answerTexts.get(index) ;
			String backgroundUrl = backgroundUrls.get(index) ;

			
			// Computed from the web view's current size; see calculateScale for the formula and
			// fallback.
			float scale = this.calculateScale(backgroundUrl, webView.getSize());
			
			
            // Locale.ENGLISH keeps a dot as the decimal separator in %f, so the JavaScript parses
            // 0.930000 rather than 0,930000.
            String javaScriptResultBackgroundImageString = String.format(Locale.ENGLISH, "setBackgroundImage('%s','%s', %f)", questionReference, backgroundUrl, scale) ;
			
            if (!this.webView.execute(javaScriptResultBackgroundImageString)) {
                logger.error("Could not setBackgroundImage: " + javaScriptResultBackgroundImageString);
            }
            
    		String javaScriptResultColorString = String.format(Locale.ENGLISH, "setupEditor ('%s', '%s') ;", questionReference, languageCode) ;
		
    		if (!this.webView.execute(javaScriptResultColorString)) {
                logger.error("Could not setupEditor: " + javaScriptResultColorString);
            }

    		
			
    		// For combined SVG and JSON answers, only the sketchpad JSON part is passed to the
    		// editor.
    		if (ILPImageAnnotationHelper.isCombinedSvgJsonText(answerText)) {
    			answerText = ILPImageAnnotationHelper.extractSketchpadJsonFrom(answerText) ;
    		}
			
			// If the answer is blank, use the standard palette setup
			if (StringUtils.isBlank(answerText)) {
				// This default palette is black primary, white secondary and a white background.
				answerText = "{\"colors\":{\"primary\":\"hsla(0, 0%, 0%, 1)\",\"secondary\":\"hsla(0, 0%, 100%, 1)\",\"background\":\"#FFF\"}}" ;
			}

    		// Newline sequences are encoded first, so the answer fits on a single line inside the
    		// quoted JavaScript string argument.
    		String javaScriptResultAnswerString = String.format(Locale.ENGLISH, "loadSketch('%s', '%s', '%s', %f);", questionReference, encodeNewLineCharactersForSketchpad(answerText), backgroundUrl, scale) ;
		
    		if (!this.webView.execute(javaScriptResultAnswerString)) {
                logger.error("Could not loadSketch: " + javaScriptResultAnswerString);
            }

		}
		
	}
	
	
	/**
	 * Scale is view width divided by image width times 0.93; for example, 930 / 1000 × 0.93 gives
	 * 0.8649. A blank URL, or any failure while reading the image, keeps the value at 1. Embedded
	 * resource URLs are measured from their fetched bytes, and any other URL is read directly.
	 */
	private float calculateScale (String backgroundUrl, CGSize webViewSize) {
		
		float scale = 1 ;

		try {
			if (StringUtils.isNotBlank(backgroundUrl)) {
				
				ILPResourceHtmlEmbedder embedder = new ILPResourceHtmlEmbedder() ;
				CGSize imageBackgroundSize ;
				
				if (embedder.isEmbeddedPkUrl(backgroundUrl)) {
					byte [] data = embedder.fetchResourceByPkUrl(backgroundUrl).getData() ;
					imageBackgroundSize = ImageHelper.imageSizeOfImageWithData(data) ;
				} else {
					imageBackgroundSize = ImageHelper.imageSizeOfImageWithUrlString(backgroundUrl) ;
				}
				
				scale = webViewSize.width / imageBackgroundSize.width * 0.93f;
				
			}
		} catch (Exception exception) {
			logger.warn(String.format("Could get scale of image with url: %s. Reason: %s", backgroundUrl, exception)); 
		}
		
		return scale ;
		
	}
	
	
	private String encodeNewLineCharactersForSketchpad (String string) {
		
		String newLineReplacementString = "===!newline!===" ;
		// Replaces each literal backslash-n pair, not actual newline characters, with the marker;
		// for example, a\nb becomes a===!newline!===b.
		return  string.replace("\\n", newLineReplacementString) ; 
		
	}
	
	
	@Override
	public void resizeTo(int width, int height) {
		
		CGSize newWebViewSize = new CGSize(width, height) ;

		// Each recorded background gets its own scale for the new size, but the scaleCanvas call
		// carries no question reference, only the scale.
		for (int index = 0; index < questionReferences.size(); index++) {

			String backgroundUrl = backgroundUrls.get(index) ;
			float scale = this.calculateScale(backgroundUrl, newWebViewSize);
		
            String javaScriptResultBackgroundImageString = String.format(Locale.ENGLISH, "scaleCanvas(%f);", scale) ;
			
            if (!this.webView.execute(javaScriptResultBackgroundImageString)) {
                logger.error("Could not scaleCanvas: " + javaScriptResultBackgroundImageString);
            }
			
		}
		
	}

	
	// Constructor
	// -----------
	public ILPSketchpadEditAnswerExerciseStrategy() {
		
		super();
		
	}

}
