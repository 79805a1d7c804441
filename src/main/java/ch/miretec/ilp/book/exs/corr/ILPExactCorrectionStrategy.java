/*
 * Accepts only a case-sensitive, character-for-character match with the expected answer and needs
 * no argument.
 */
package ch.miretec.ilp.book.exs.corr;

public class ILPExactCorrectionStrategy extends ILPAbstractCorrectionStrategy {

    @Override
    public boolean isAnswerCorrect() {
        return answerCorrect.equals(userAnswer);
    }

    @Override
    public boolean hasValidArgument() {
        return true;
    }
}
