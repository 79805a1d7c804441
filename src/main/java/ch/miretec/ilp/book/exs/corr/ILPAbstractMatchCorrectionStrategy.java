/*
 * Shared base for strategies that compare against pipe-separated alternatives, taken from the
 * argument when it is non-empty and otherwise from the expected answer.
 */
package ch.miretec.ilp.book.exs.corr;

import org.apache.commons.lang3.StringUtils;

public abstract class ILPAbstractMatchCorrectionStrategy extends ILPAbstractCorrectionStrategy {

    protected String[] getPossibleMatches() {
        String pattern = detectPattern();
        // With the pattern "a|b" this yields {"a","b"}, while a null pattern gives an empty array.
        return pattern != null ? pattern.split("\\|") : new String[]{};
    }

    protected String detectPattern() {
        return StringUtils.isNotEmpty(argument) ? argument : answerCorrect;
    }

    @Override
    public boolean hasValidArgument() {
        return getPossibleMatches().length >= 1;
    }

}
