/*
 * Business-model factory whose createCourse builds a new ILPCourseDef directly from id and
 * version, without any lookup or persistence.
 */
package ch.miretec.ilp.book.pa;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPCourseDef;

/**
 * Constructs transient business model instances.
 */
public class ILPTransientBusinessModelFactory extends AbstractBusinessModelFactory {
	/* ====================================================================================================
	 * STATICS
	 * ====================================================================================================
	 */
    private static ILogger logger = ILPLogManager.getLogger(ILPTransientBusinessModelFactory.class);

    @Override
	public ILPCourseDef createCourse(String courseId, String version) { 
		// Each call returns a new instance, so two calls with equal id and version give distinct
		// objects.
		return new ILPCourseDef(courseId, version);
	}    
    
}
