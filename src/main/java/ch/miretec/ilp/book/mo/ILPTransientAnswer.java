package ch.miretec.ilp.book.mo;

/**
 * An answer that is not stored in the answer table: built from a scenario's JSON or as the empty
 * user answer of a question that has none yet. Its pk stays unset.
 */
public class ILPTransientAnswer extends ILPAnswer {

	public ILPTransientAnswer() {
		super();
	}
}
