/*
 * A detail view management strategy for ebooks whose only change to its parent is turning the
 * additional toolbar off.
 */
package ch.miretec.ilp.vc;

/* ----------------------------------------------------------
 * ILPEbookManagementStrategy
 * ----------------------------------------------------------
 *
 */ 
public class ILPEbookManagementStrategy extends ILPAbstractDetailViewManagementStrategy {

	
	/* ----------------------------------------------------------
	 * showAdditionalToobar 
	 * ----------------------------------------------------------
	 */ 

	public boolean showAdditionalToobar() {
		// Fixed false for every ebook.
		return false;
	}

	
}
