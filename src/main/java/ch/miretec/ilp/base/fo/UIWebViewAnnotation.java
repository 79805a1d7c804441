package ch.miretec.ilp.base.fo;

/**
 * Adds the note-content bridge call on top of the UIWebViewV2 contract.
 */
public interface UIWebViewAnnotation extends UIWebViewV2 {
	
	
	/*******************************************
	 * Bridge to JavaScript
	 *******************************************/
	
	/**
	 * Retrieve the current note content
	 * @return String containing the note content
	 */
	String getNoteContent();
	
	
	
}
