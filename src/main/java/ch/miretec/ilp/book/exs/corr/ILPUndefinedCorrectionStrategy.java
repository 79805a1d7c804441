/*
 * Falls back to a case-sensitive exact comparison with the expected answer and accepts any
 * argument, giving the same result as the exact strategy.
 */
package ch.miretec.ilp.book.exs.corr;

/**
 * Undefined Correction Strategy
 */
public class ILPUndefinedCorrectionStrategy extends ILPAbstractCorrectionStrategy {

    public ILPUndefinedCorrectionStrategy() {
        super();
    }

    @Override
    public boolean isAnswerCorrect() {
        return answerCorrect.equals(userAnswer);
    }

    @Override
    public boolean hasValidArgument() {
        return true;
    }

}
