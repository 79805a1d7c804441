/*
 * Reads the current note text from the loaded page by evaluating ILP_GetNoteContent() through the
 * inherited evaluate method. Any failure is logged and yields null.
 */
package ch.miretec.ilp.base.fo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import java.util.Locale;

public class UIWebViewAnnotationImpl extends UIWebViewWebV2Impl implements UIWebViewAnnotation {

	static ILogger logger = ILPLogManager.getLogger(UIWebViewAnnotationImpl.class);

	public UIWebViewAnnotationImpl(UIWebView nativeBrowser) {
		super(nativeBrowser);
	}

	@Override
	public String getNoteContent() {
		String note = null;
		try {
			// A non-string result fails the cast, and the catch turns that into a null return.
			note = (String) evaluate(String.format(Locale.ENGLISH, "return ILP_GetNoteContent()"));

		} catch (Exception e1) {
			logger.error(String.format(Locale.ENGLISH, "Exception in getNoteContent"), e1);
		}
		return note;
	}

}
