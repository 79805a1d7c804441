/*
 * Gives access to the current course and current issue definitions.
 */
package ch.miretec.ilp.book.mo;

public interface ILPModelInterface {

    public ILPCourseDef currentCourse();

    public ILPIssueDef currentIssue();

}
