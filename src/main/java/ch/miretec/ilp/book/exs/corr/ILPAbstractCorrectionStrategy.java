/*
 * Holds the three strings one answer check needs: the learner's answer, the expected answer and a
 * strategy-specific argument. Subclasses decide the verdict and whether the argument is usable.
 * Callers set the strings through configure or the setters before calling isAnswerCorrect or
 * hasValidArgument, since each field starts as null.
 */
package ch.miretec.ilp.book.exs.corr;

public abstract class ILPAbstractCorrectionStrategy {

    protected String userAnswer;
    protected String answerCorrect;
    protected String argument;

    public ILPAbstractCorrectionStrategy() {
    }

    /**
     * Replaces all three inputs at once, so one instance can be reused for the next answer.
     */
    public void configure(String userAnswer, String answerCorrect, String argument) {
        this.userAnswer = userAnswer;
        this.answerCorrect = answerCorrect;
        this.argument = argument;
    }

    public abstract boolean isAnswerCorrect();

    public abstract boolean hasValidArgument();

    /**
     * Returns the expected answer unchanged; the match strategies override this to show a readable
     * solution instead.
     */
    public String extractSolutionValue() {
        return answerCorrect;
    }

    public String getUserAnswer() {
        return userAnswer;
    }

    public void setUserAnswer(String userAnswer) {
        this.userAnswer = userAnswer;
    }

    public String getAnswerCorrect() {
        return answerCorrect;
    }

    public void setAnswerCorrect(String answerCorrect) {
        this.answerCorrect = answerCorrect;
    }

    public String getArgument() {
        return argument;
    }

    public void setArgument(String argument) {
        this.argument = argument;
    }
}
