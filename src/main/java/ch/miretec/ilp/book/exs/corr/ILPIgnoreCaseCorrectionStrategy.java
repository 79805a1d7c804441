/*
 * Compares the expected and user answers through a StringHelper routine, expected first. Every
 * argument counts as valid, so none is needed.
 */
package ch.miretec.ilp.book.exs.corr;

import ch.miretec.ilp.base.he.StringHelper;

/**
 * Answer correction, ignoring case and whitespace.
 */
public class ILPIgnoreCaseCorrectionStrategy extends ILPAbstractCorrectionStrategy {

    public ILPIgnoreCaseCorrectionStrategy() {
        super();
    }

    @Override
    public boolean isAnswerCorrect() {
        return StringHelper.isEqualIgnoreCaseAndWhitespace_with(answerCorrect, userAnswer);
    }

    @Override
    public boolean hasValidArgument() {
        return true;
    }
}
