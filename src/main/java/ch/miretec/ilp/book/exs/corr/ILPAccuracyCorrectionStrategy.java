/*
 * Accepts a numeric answer that lies within a tolerance of the expected value, where the argument
 * holds that tolerance as a decimal string.
 */
package ch.miretec.ilp.book.exs.corr;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;

public class ILPAccuracyCorrectionStrategy extends ILPAbstractCorrectionStrategy {

    private static ILogger logger = ILPLogManager.getLogger(ILPAccuracyCorrectionStrategy.class);

    public ILPAccuracyCorrectionStrategy() {
        super();
    }

    @Override
    public boolean isAnswerCorrect() {
        boolean result = false;
        // Any parse failure in the argument, the expected answer or the user answer lands in the
        // catch and yields false, even though the log text names only the user answer.
        try {
            Double accuracy = Double.parseDouble(argument);
            Double cAnswer = Double.parseDouble(answerCorrect);
            Double cAnswerLow = cAnswer - accuracy;
            Double cAnswerHigh = cAnswer + accuracy;
            Double uAnswer = Double.parseDouble(userAnswer);
            // Both bounds are inclusive, so expected 10 with tolerance 0.5 accepts 9.5 through
            // 10.5 and rejects 10.6.
            result = uAnswer >= cAnswerLow && uAnswer <= cAnswerHigh;
        } catch (Exception e) {
            logger.warn("Unable to calculate accuracy, user answer: " + userAnswer + " is not a number.");
        }
        return result;
    }

    @Override
    public boolean hasValidArgument() {
        boolean result = StringHelper.isDecimalString(argument);
        // Logs the rejected argument before returning false.
        if (!result) {
            logger.warn("Invalid Argument: " + argument + " for AccuracyCorrectionStrategy.");
        }
        return result;
    }
}
