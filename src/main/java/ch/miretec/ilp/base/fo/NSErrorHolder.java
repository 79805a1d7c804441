/*
 * Out-parameter box handed to a request call; callers treat a null error as success.
 */
package ch.miretec.ilp.base.fo;

public class NSErrorHolder {
	public NSError	error;

	@Override
	public String toString() {
		return this.error != null ? this.error.toString() : "null";
	}
}
