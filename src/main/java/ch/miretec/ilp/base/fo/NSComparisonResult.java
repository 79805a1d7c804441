/*
 * Three ordering results carrying -1, 0 and 1 as their code.
 */
package ch.miretec.ilp.base.fo;

public enum NSComparisonResult {

	NSOrderedAscending(-1), NSOrderedSame(0), NSOrderedDescending(1);

	int	code;

	private NSComparisonResult(int code) {
		this.code = code;
	}
}
