/*
 * Mutable holder for an NSHTTPURLResponse, so code given the holder can read or replace the
 * response it carries.
 */
package ch.miretec.ilp.base.fo;

@SuppressWarnings("unused")
public class NSURLResponseHolder {

    /**
     * Starts non-null; setUrlResponse may replace it with null.
     */
    private NSHTTPURLResponse urlResponse = new NSHTTPURLResponse();

    /**
     * Constructor.
     */
    public NSURLResponseHolder() {
    }

    /**
     * @return the urlResponse.
     */
    public NSHTTPURLResponse getUrlResponse() {
        return this.urlResponse;
    }

    /**
     * @param urlResponse the urlResponse to set.
     */
    public void setUrlResponse(final NSHTTPURLResponse urlResponse) {
        this.urlResponse = urlResponse;
    }
}
