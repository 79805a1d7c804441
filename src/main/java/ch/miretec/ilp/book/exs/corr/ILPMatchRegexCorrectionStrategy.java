/*
 * Passes the whole pattern, unsplit, to StringHelper.matchesPattern together with the user answer.
 * The pattern is the argument, or else the expected answer.
 */
package ch.miretec.ilp.book.exs.corr;

import ch.miretec.ilp.base.he.StringHelper;

public class ILPMatchRegexCorrectionStrategy extends ILPAbstractMatchCorrectionStrategy {

    @Override
    public boolean isAnswerCorrect() {
        return matchesPattern(detectPattern());
    }

    @Override
    public boolean hasValidArgument() {
        return StringHelper.isNotBlank(detectPattern());
    }

    private boolean matchesPattern(String pattern) {
        return StringHelper.matchesPattern(userAnswer, pattern);
    }

    @Override
    public String extractSolutionValue() {
        // Shows no solution text at all, unlike the other match strategies.
        return "";
    }

}
