/*
 * Empty response type whose only member is a no-argument constructor.
 */
package ch.miretec.ilp.base.fo;

@SuppressWarnings("unused")
public class NSURLResponse {

    public NSURLResponse() {
    }
}
