/*
 * Abstract factory whose subclasses build a course definition from a key and a title.
 */
package ch.miretec.ilp.book.pa;

import ch.miretec.ilp.book.mo.ILPCourseDef;

public abstract class AbstractBusinessModelFactory {

    public abstract ILPCourseDef createCourse(String key, String title);

}
