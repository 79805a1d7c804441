package ch.miretec.ilp.book.mo;

/**
 * An issue that is not stored: a section title shown among the issues of a course (course
 * property "issueSections"). Only course and title are set.
 */
public class ILPTransientIssueDef extends ILPIssueDef {

	public ILPTransientIssueDef() {
		super();
	}
}
