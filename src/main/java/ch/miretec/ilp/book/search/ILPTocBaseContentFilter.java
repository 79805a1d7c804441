/*
 * Holds two boolean switches, showAllIssues and showFullToc, both false until set; the accessors
 * only read and write them, with no checks or side effects.
 */
package ch.miretec.ilp.book.search;

public class ILPTocBaseContentFilter {

    protected boolean showAllIssues;
    protected boolean showFullToc;

    public boolean isShowAllIssues() {
        return showAllIssues;
    }

    public void setShowAllIssues(boolean showAllIssues) {
        this.showAllIssues = showAllIssues;
    }

    public boolean isShowFullToc() {
        return showFullToc;
    }

    public void setShowFullToc(boolean showFullToc) {
        this.showFullToc = showFullToc;
    }
}
