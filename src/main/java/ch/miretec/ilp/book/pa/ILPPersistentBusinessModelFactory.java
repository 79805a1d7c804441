/*
 * Supplies course definitions to the business model factory by loading stored ones through the
 * course manager instead of building new objects.
 */
package ch.miretec.ilp.book.pa;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

public class ILPPersistentBusinessModelFactory extends AbstractBusinessModelFactory {

	private static ILogger logger = ILPLogManager.getLogger(ILPPersistentBusinessModelFactory.class);
	
	@Override
	public ILPCourseDef createCourse(String id, String reference) {
		ILPCourseDef returnCourse = null;
		try {
			// A PersistenceException is logged and the method returns null.
			returnCourse = ILPCourseManager.instance().fetchCourseWithId_reference(id, reference);
		} catch (PersistenceException e) {
			logger.error("Could not fetch course with id: " + id + ", reference: " + reference, e);
		}
		return returnCourse;
	}

}
