/*
 * Accepts an answer only if it contains every pipe-separated alternative as a substring, in any
 * order and with any surrounding text.
 */
package ch.miretec.ilp.book.exs.corr;

public class ILPMatchAllCorrectionStrategy extends ILPAbstractMatchCorrectionStrategy {

    @Override
    public boolean isAnswerCorrect() {
        // When the pattern is null there are no alternatives, the loop never runs, and the answer
        // counts as correct.
        for (String match : getPossibleMatches()) {
            if (!userAnswer.contains(match)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String extractSolutionValue() {
        // Joins the alternatives with a comma and a space, so "red|blue" is shown as "red, blue".
        String[] possibleMatches = getPossibleMatches();
        if (possibleMatches != null && possibleMatches.length > 0) {
            String result = "";
            for (String match : possibleMatches) {
                if (result.length() > 0) {
                    result += ", ";
                }
                result += match;
            }
            return result;
        } else {
            return super.extractSolutionValue();
        }
    }

}
