/*
 * A single operation that removes a course, with a flag about recording it locally when pinned.
 */
package ch.miretec.ilp.book.he;

import ch.miretec.ilp.book.mo.ILPCourseDef;

public interface CatalogPerspectiveBuilder {
	public void removeCourse(ILPCourseDef course, boolean recordLocallyIfPinned);
}
