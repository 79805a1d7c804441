/*
 * Accepts an answer whose Levenshtein difference from the expected answer does not exceed the
 * decimal threshold held in the argument.
 */
package ch.miretec.ilp.book.exs.corr;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.StringLevenshtein;

public class ILPSimilarityCorrectionStrategy extends ILPAbstractCorrectionStrategy {

    private static ILogger logger = ILPLogManager.getLogger(ILPSimilarityCorrectionStrategy.class);

    @Override
    public boolean isAnswerCorrect() {
        StringLevenshtein sl = new StringLevenshtein();
        // The comparison is inclusive, so a threshold of 2 accepts a difference of exactly 2. A
        // non-numeric argument makes parseFloat throw here, so hasValidArgument should be checked
        // first.
        return sl.compareDifferenceWithString(answerCorrect, userAnswer) <= Float.parseFloat(argument);
    }

    @Override
    public boolean hasValidArgument() {
        boolean result = StringHelper.isDecimalString(argument);
        if (!result) {
            logger.warn("Invalid Argument: " + argument + " for SimilarityCorrectionStrategy.");
        }
        return result;
    }
}
