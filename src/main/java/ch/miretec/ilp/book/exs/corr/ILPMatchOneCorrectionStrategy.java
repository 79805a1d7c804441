/*
 * Accepts an answer equal to any one of the pipe-separated alternatives, and shows the first
 * alternative as the solution.
 */
package ch.miretec.ilp.book.exs.corr;

/**
 * Checks if the user answer matches exactly one of the substrings in the match pattern.
 */
public class ILPMatchOneCorrectionStrategy extends ILPAbstractMatchCorrectionStrategy {

    public ILPMatchOneCorrectionStrategy() {
        super();
    }

    @Override
    public boolean isAnswerCorrect() {
        for (String match : getPossibleMatches()) {
            // An alternative that is a single space lets an empty answer count as correct, so "x|
            // " accepts both "x" and no input.
            if (match.equals(" ") && userAnswer.equals("")) {
                return true;
            } else if (match.equals(userAnswer)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String extractSolutionValue() {
        String[] possibleMatches = getPossibleMatches();
        if (possibleMatches != null && possibleMatches.length > 0) {
            // With the pattern "Paris|paris", the displayed solution is "Paris".
            return possibleMatches[0];
        } else {
            return super.extractSolutionValue();
        }

    }
}
