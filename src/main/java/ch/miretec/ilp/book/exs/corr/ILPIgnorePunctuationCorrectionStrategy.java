/*
 * Removes every pipe-separated fragment of the argument from the user answer, then requires an
 * exact match with the expected answer.
 */
package ch.miretec.ilp.book.exs.corr;

import ch.miretec.ilp.base.he.StringHelper;

/**
 * Correction strategy, that ignores punctuation, or any other strings separated with a pipe |
 */
public class ILPIgnorePunctuationCorrectionStrategy extends ILPAbstractCorrectionStrategy {

    public ILPIgnorePunctuationCorrectionStrategy() {
        super();
    }

    @Override
    public boolean isAnswerCorrect() {
        // Fragments are removed in argument order, and only from the user answer, so the expected
        // answer must already be written without them.
        String[] punctuations = argument.split("\\|");
        String answerClear = userAnswer;
        for (String p : punctuations) {
            answerClear = StringHelper.stringByRemovingSubString(answerClear, p);
        }
        return answerCorrect.equals(answerClear);
    }

    @Override
    public boolean hasValidArgument() {
        String[] punctations = argument.split("\\|");
        // A lone "|" splits to an empty array and fails, while an empty argument splits to one
        // empty string and passes.
        return punctations.length >= 1;
    }
}
