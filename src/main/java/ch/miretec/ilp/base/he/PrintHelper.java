/*
 * Printing strategy whose subclasses print one item as a named job, with given header and footer
 * font sizes.
 */
package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.ex.SystemException;

/**
 * Strategy class for printing.
 */
public abstract class PrintHelper {
	
	public abstract void printItem_jobName(Object item, String jobName, int headerFontSize, int footerFontSize) throws SystemException;
	
}
