package ch.miretec.ilp.book.search;

/**
 * A matching sentence cut from the plain text around a hit, and the position after it where the
 * scan resumes.
 */
public class SearchResult {

    private final String matchingSentenceInPlainText;
    private final int position;

    public SearchResult(String matchingSentenceInPlainText, int position) {
        this.matchingSentenceInPlainText = matchingSentenceInPlainText;
        this.position = position;
    }

    public String getMatchingSentenceInPlainText() {
        return matchingSentenceInPlainText;
    }

    public int getPosition() {
        return position;
    }
}
