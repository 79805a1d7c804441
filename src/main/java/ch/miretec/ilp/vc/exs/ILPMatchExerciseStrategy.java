/*
 * Builds the HTML for match exercises and turns the answer string sent back from the web view into
 * stored user answers. loadExercise_answerDisplayMode picks CSS classes from the keyboard,
 * dragPosition and reusable flags and the display mode, then builds one block per question.
 * Solution mode is rendered here. User and corrected modes go through the abstract editable
 * formatter that subclasses supply. updateAnswersWithAnswerText_question_rating_selfEvaluation
 * first removes the question's user answers, then parses each "key=value" pair into a numbered
 * user answer, sets its correct flag, updates the rating and marks the question and exercise as
 * answered. Answer texts throughout use a "placeholder=value" form split at '='.
 */
package ch.miretec.ilp.vc.exs;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.DataException;
import ch.miretec.ilp.base.he.HTMLUtils;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseAnswerRating;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public abstract class ILPMatchExerciseStrategy extends ILPAbstractExerciseStrategy {

    // ------------------------------------------------------------------------------------------
    // - Static Properties
    // ------------------------------------------------------------------------------------------

    private static ILogger logger = ILPLogManager.getLogger(ILPMatchExerciseStrategy.class);
    /**
     * Template file handed to the placeholder-filling step at the end of
     * loadExercise_answerDisplayMode.
     */
    private static String htmlTemplateFilename = "exerciseMatchTemplate.html";
    /**
     * Attribute placed on every solution span, so solution fields cannot be edited.
     */
    private static String solutionAnswerStyle = "disabled='disabled'";

    // ------------------------------------------------------------------------------------------
    // - Properties
    // ------------------------------------------------------------------------------------------

    protected boolean dragPosition;
    /**
     * True when answers are typed into fields instead of dragged. It takes precedence over
     * dragPosition in every branch below, and the keyboard subclass sets it.
     */
    protected boolean keyboard;
    /**
     * Chooses between the "answer-reusable" and "answer-singleuse" item classes. It has no effect
     * in keyboard mode, where the item class is empty.
     */
    protected boolean reusable;

    // ------------------------------------------------------------------------------------------
    // - Constructor
    // ------------------------------------------------------------------------------------------

    public ILPMatchExerciseStrategy(boolean reusable) {
        // Fixed for the lifetime of the strategy and read only when CSS classes are chosen.
        this.reusable = reusable;
        // Match answers get their correct flag during update, so the inherited flag marks this
        // strategy as self-evaluating.
        this.autoEvaluating = true;
    }

    // ------------------------------------------------------------------------------------------
    // - ILPAbstractExerciseStrategy overrides
    // ------------------------------------------------------------------------------------------

    @Override
    public void loadExercise_answerDisplayMode(ILPExercise exercise, ExerciseAnswerDisplayMode answerDisplayMode) throws PersistenceException {

        // - Define CSS Classes
        String exerciseCssClass = null;
        // Keyboard wins over dragPosition, so a strategy with both flags still gets the
        // fill-in-the-gap class.
        if (this.keyboard) {
            exerciseCssClass = "uebung lueckentext";
        } else if (this.dragPosition) {
            exerciseCssClass = "uebung";
        } else {
            exerciseCssClass = "uebung zuordnen";
        }
        String answerFieldCssClass = this.keyboard ? "answer-keyboard" : "placeholder";
        // In keyboard mode the item class starts empty, so solution mode yields just "-solution".
        String answerItemCssClass = this.keyboard ? "" : this.reusable ? "answer-reusable" : "answer-singleuse";
        String answerGroupCssClass = "";
        String answerPoolCssClass = this.keyboard ? "" : "answerpool";
        // Fields are editable only outside silent mode. Solution and correction modes below also
        // force this to false.
        boolean contenteditable = ! this.isSilentModus();

        if (this.dragPosition) {
            answerGroupCssClass = "position";
        }
        // The mode suffix is appended to both the item and the group class. With dragPosition set,
        // the group class becomes "position-solution" or "position-correction"; otherwise it
        // becomes just "-solution" or "-correction".
        if (answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_SOLUTION) {
            answerItemCssClass += "-solution";
            answerGroupCssClass += "-solution";
            contenteditable = false;
        } else if (answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_CORRECTED) {
            answerItemCssClass += "-correction";
            answerGroupCssClass += "-correction";
            contenteditable = false;
        }

        // - Initialisations
        boolean randomized = exercise.isRandomized() != null ? exercise.isRandomized().booleanValue() : false;

        // - Format Exercise Questions
        StringBuffer question_buffer = new StringBuffer(400);
        StringBuffer answerBlock_buffer = new StringBuffer(400);
        // The exercise text is emitted only when it is non-null and non-empty; otherwise the
        // buffer stays empty until the answer blocks are added.
        if (exercise.getText() != null && (exercise.getText().length() > 0)) {
            question_buffer.append(String.format(Locale.ENGLISH, "<div class='frage exerciseText'>%s</div>", exercise.getText()));
        }

        for (ILPQuestion question : exercise.getQuestions()) {

            // For MATCH_POSITION exercises the correct answers keep their stored order. Every
            // other type may get a randomized order.
            List<ILPAnswer> answers = exercise.getExerciseType().equals(ILPExercise.ExerciseType.EXERCISE_TYPE_MATCH_POSITION) ? question.getCorrectAnswers() : question.getCorrectAnswersPossiblyRandomized();
            boolean placeholderMulti = this.hasMultipleAnswerKeys(answers);
            if ( ! this.keyboard) {
                // The field class is reset for each question, so one question with repeated keys
                // does not make later questions use "placeholder-multi".
                answerFieldCssClass = placeholderMulti ? "placeholder-multi" : "placeholder";
            }
            answerBlock_buffer.append(String.format(Locale.ENGLISH, "<div class='%s' id='%s'>", exerciseCssClass, question.getReference()));

            StringBuffer questionBuffer = new StringBuffer();
            StringBuffer answerPoolBuffer = new StringBuffer();
            StringBuffer answerHtml_buffer = new StringBuffer();
            if (answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER) {
                // User mode: editable fields, no correction marks (showCorrection false), and
                // empty placeholders are left unfilled.
                this.formatEditableQuestion_withCorrectAnswers_intoQuestionBuffer_answerPoolText_answerItemClass_answerFieldClass_answerGroupCssClass_contenteditable_randomized_placeholderMulti_showCorrection_fillEmptyPlaceholders(question, answers, questionBuffer, answerPoolBuffer, answerItemCssClass, answerFieldCssClass, answerGroupCssClass, contenteditable, randomized, placeholderMulti, false, false);
                answerBlock_buffer.append(String.format(Locale.ENGLISH, "<div class='aufgabentext'>%s</div>", questionBuffer));
                // Only the plain drag-to-placeholder layout gets an answer pool. Keyboard and
                // position layouts leave answerHtml_buffer empty.
                if ( (! this.keyboard) && (! this.dragPosition)) {
                    answerHtml_buffer.append(String.format(Locale.ENGLISH, "<div class='%s noAnnotationInside'>%s</div>", answerPoolCssClass, answerPoolBuffer));
                }
            } else if (answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_SOLUTION) {
                this.formatSolutionQuestion_withCorrectAnswers_answerFieldClass_answerGroupCssClass_intoQuestionBuffer(question, answers, answerFieldCssClass, answerGroupCssClass, questionBuffer);
                answerBlock_buffer.append(String.format(Locale.ENGLISH, "<div class='aufgabentext'>%s</div>", questionBuffer));
            } else if (answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_CORRECTED) {
                // Same formatter as user mode, but showCorrection is true, and the question text
                // div is marked non-editable.
                this.formatEditableQuestion_withCorrectAnswers_intoQuestionBuffer_answerPoolText_answerItemClass_answerFieldClass_answerGroupCssClass_contenteditable_randomized_placeholderMulti_showCorrection_fillEmptyPlaceholders(question, answers, questionBuffer, answerPoolBuffer, answerItemCssClass, answerFieldCssClass, answerGroupCssClass, contenteditable, randomized, placeholderMulti, true, false);
                answerBlock_buffer.append(String.format(Locale.ENGLISH, "<div class='aufgabentext' contenteditable='false'>%s</div>", questionBuffer));
            }
            // Called for every question, even when answerHtml_buffer is empty, before the
            // question's div is closed.
            this.fillAnswerBlock_answerHtml(answerBlock_buffer, answerHtml_buffer.toString());
            answerBlock_buffer.append("</div>");
        }
        // The joined answer blocks of all questions are passed in together with the exercise text
        // buffer.
        this.fillAnswerBlock_answerHtml(question_buffer, answerBlock_buffer.toString());

        // - Fill Placeholders
        this.fillPlaceholdersAndLoadWebViewWithExercise_templateFile_text_answerDisplayMode(exercise, htmlTemplateFilename, question_buffer, answerDisplayMode);
    }

    /**
     * Returns true as soon as one user answer's text after '=' is numeric and equals
     * correctAnswerNumber. Non-numeric values are skipped, and an empty list gives false.
     */
    boolean userAnswers_containCorrectAnswerNumber(List<ILPAnswer> userAnswers, int correctAnswerNumber) {

        // - When dealing with keys of multiple kind we need to be able to check of a specific correct answer number can be found within 'userAnswers'.
        for (ILPAnswer userAnswer : userAnswers) {
            String userCorrectAnswer = StringHelper.extractStringFrom_after(userAnswer.getText(), "=");
            if (StringHelper.isNumericString(userCorrectAnswer) && StringHelper.parseInt(userCorrectAnswer) == correctAnswerNumber) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces each "{placeholder}" in the question text with disabled spans that show the correct
     * solution values. If the text is null, nothing is appended. Answers that share a placeholder
     * are concatenated: "1=a" and "1=b" turn "{1}" into two spans, with the solution values
     * extracted from "a" and "b".
     */
    public void formatSolutionQuestion_withCorrectAnswers_answerFieldClass_answerGroupCssClass_intoQuestionBuffer(ILPQuestion question, List<ILPAnswer> answers, String answerFieldCssClass, String answerGroupCssClass, StringBuffer questionBuffer) {
        String questionText = question.getText();
        if (questionText == null) {
            return;
        }

        Map<String, String> replacements_map = new HashMap<String, String>();
        for (ILPAnswer answer : answers) {
            String placeholder = StringHelper.extractStringFrom_until(answer.getText(), "=");
            String correctAnswerText = StringHelper.extractStringFrom_after(answer.getText(), "=");
            String correctionArgument = question.getCorrectionArgument();
            // The correction strategy is built with an empty user answer and used here only to
            // extract the displayed solution value from the stored answer text.
            String correctAnswerSolution = question.createCorrectionStrategy("", correctAnswerText, correctionArgument).extractSolutionValue();
            String keyPlaceholder = String.format("{%s}", (Object)placeholder);
            String replacementTemp = String.format("<span class='%s solution' %s>%s</span>", (Object)answerFieldCssClass, (Object)solutionAnswerStyle, (Object)correctAnswerSolution);
            String replacement = replacements_map.get((Object)keyPlaceholder);
            if (replacement == null) {
                replacement = "";
            }
            replacement = replacement.concat(replacementTemp);
            replacements_map.put(keyPlaceholder, replacement);
        }
        // Map order does not matter, because each key is a distinct "{placeholder}" token.
        for (String key : replacements_map.keySet()) {
            String replacement = replacements_map.get(key);
            questionText = questionText.replace(key, replacement);
        }
        questionBuffer.append(questionText);
    }

    /**
     * Parses "reference:key=value&key=value...;" from the web view. One of three paths runs: drag
     * position (the value is a position), keyboard (the value is typed text) or pool matching (the
     * value may list several dropped items separated by '$'). Each path creates user answers
     * numbered by sequenceNumber. The rating is updated per answer. The question's answered flag
     * is overwritten, and the exercise's processed flag is only ever turned on.
     */
    @Override
    public List<ILPAnswer> updateAnswersWithAnswerText_question_rating_selfEvaluation(String answerText, ILPQuestion question, ILPExerciseAnswerRating rating, float selfEvaluation) throws NumberFormatException, PersistenceException, DataException {

        // - This method gets for example the following string from the VC / WebView.
        //      asr_mat_027: asr_mat_027#1#1=asr_mat_027#1#1&asr_mat_027#2#1=asr_mat_027#2#2&asr_mat_027#3#1=asr_mat_027#3#3#$asr_mat_027#3#1#$asr_mat_027#3#2#&asr_mat_027#4#1=asr_mat_027#4#3

        // - Initialisations
        List<ILPAnswer> user_answers = new ArrayList<>();
        // The text before ':' must equal the question reference; on mismatch the error is logged
        // and nothing is removed or stored.
        String question_reference = StringHelper.extractStringFrom_until(answerText, ":");

        // - Check if 'answerText' matches question
        if ( ! question.getReference().equals(question_reference)) {
            logger.error(String.format(Locale.ENGLISH, "MatchExercise: answerText: %s does not match questionReference: %s", answerText, question.getReference()));
            throw new DataException("Could not update match answers for question: " + question + " with answerText: " + answerText);
        }

        // - Remove existing User Answers from 'question'
        this.removeAnswersWithType_questionReference_exercise(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question.getReference(), question.getExercise());

        // - Isolate the question_text part of 'answerText'
        String questionText = StringHelper.extractStringFrom_after(answerText, ":");

        // - Strip a trailing ';'
        if (questionText.endsWith(";")) {
            // A single trailing ';' is removed so that the last value does not carry it.
            questionText = questionText.substring(0, questionText.length()-1);
        }

        // - Create ILPAnswer objects for each key within 'answerText'
        String[] user_answer_texts = questionText.split("&");
        // Answered becomes true only when an answer actually carries content. How that is judged
        // depends on the branch.
        boolean answered = false;
        // User answers are numbered 0, 1, 2... in the order the keys appear, across all branches.
        int sequenceNumber = 0;
        for (String userAnswerText : user_answer_texts) {

            // Trace for the key "asr_mat_027#2#1": the part after the first '#' is "2#1", so
            // userCorrectAnswer is "2" (a correct answer number) and userKey is "1".
            String tempAnswerThree = StringHelper.extractStringFrom_until(userAnswerText, "=");
            String tempAnswerFour = StringHelper.extractStringFrom_after(tempAnswerThree, "#");
            String userCorrectAnswer = StringHelper.extractStringFrom_until(tempAnswerFour, "#");
            String userKey = StringHelper.extractStringFrom_after_until(tempAnswerFour, "#", "#");

            // - Check if "correct Answer" to be matched by 'userCorrectAnswer' does exist
            ILPAnswer correctAnswer = this.fetchAnswerWithType_number_questionReference_exercise(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, StringHelper.parseInt(userCorrectAnswer), question.getReference(), question.getExercise());
            // Stays empty when no correct answer has that number, which the keyboard check and the
            // empty-key rule below rely on.
            String correctCorrectAnswer = "";
            if (correctAnswer != null) {
                correctCorrectAnswer = StringHelper.extractStringFrom_after(correctAnswer.getText(), "=");
            }

            String userSolution = StringHelper.extractStringFrom_after(userAnswerText, "=");
            // Position mode: an answer is correct when the correct answer's number equals the slot
            // index. For example, item 2 placed as the third key (sequenceNumber 2) is correct,
            // and its text becomes "2=2".
            if (dragPosition && ! keyboard) {

                ILPAnswer answer = this.fetchOrCreateAnswerWithType_number_questionReference_exercise(ILPAnswer.AnswerType.ANSWER_TYPE_USER, sequenceNumber, question.getReference(), question.getExercise());
                answer.setCorrect(StringHelper.parseInt(userCorrectAnswer) == sequenceNumber);
                answer.setText(String.format("%s=%d", userCorrectAnswer, sequenceNumber));
                this.rateAnswer(answer, rating);
                // Every position key counts as answered, whatever its value.
                answered = true;

                sequenceNumber += 1;
                user_answers.add(answer);
            } else if (keyboard) {

                ILPAnswer answer = this.fetchOrCreateAnswerWithType_number_questionReference_exercise(ILPAnswer.AnswerType.ANSWER_TYPE_USER, sequenceNumber, question.getReference(), question.getExercise());
                // Keyboard values arrive percent-escaped. A null value or the literal "undefined"
                // is treated as an empty entry.
                userSolution = StringHelper.decodeFromPercentEscapeString(userSolution);

                if (userSolution == null || userSolution.equals("undefined")) {
                    userSolution = "";
                }
                // The typed HTML is converted to plain text and trimmed before the correction
                // strategy compares it with the correct answer's value. The stored text keeps the
                // decoded raw value.
                answer.setCorrect(question.createCorrectionStrategy(StringHelper.trim(HTMLUtils.stringByConvertingHTMLToPlainText(userSolution)), correctCorrectAnswer, question.getCorrectionArgument()).isAnswerCorrect());
                answer.setText(String.format("%s=%s", userCorrectAnswer, userSolution));
                this.rateAnswer(answer, rating);
                answered |= userSolution.length() > 0;

                sequenceNumber += 1;
                user_answers.add(answer);
            } else {

                // - Init
                List<String> correct_texts = this.fetchAnswerTextsWithType_placeholderId_questionReference_exercise(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, userKey, question.getReference(), question.getExercise());
                userSolution = StringHelper.extractStringFrom_after(userAnswerText, "=");
                // One placeholder may hold several dropped items, separated by '$'. Each item
                // becomes its own user answer.
                String[] tempAnswers = userSolution.split("\\$");

                // - Evaluate User Answers
                rating.incrementNumTotalAnswers(Math.max(1, correct_texts.size()));
                for (String userSolutionTemp : tempAnswers) {
                    // For an item "asr_mat_027#2#2", the part after the first '#' is "2#2", so
                    // userNumber is "2". A blank item gives a blank userNumber and no lookup.
                    String userTempTwo = StringHelper.extractStringFrom_after(userSolutionTemp, "#");
                    String userNumber = StringHelper.extractStringFrom_until(userTempTwo, "#");
                    ILPAnswer correctAnswerTemp = ! StringUtils.isBlank(userNumber) ? this.fetchAnswerWithType_number_questionReference_exercise(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, StringHelper.parseInt(userNumber), question.getReference(), question.getExercise()) : null;
                    String correctCorrectAnswerTemp = correctAnswerTemp != null ? StringHelper.extractStringFrom_after(correctAnswerTemp.getText(), "=") : "";

                    // The question counts as answered once any dropped item refers to an existing
                    // correct answer.
                    answered |= correctAnswerTemp != null;

                    boolean keyIsEmpty = userSolutionTemp.equals("undefined") || StringUtils.isBlank(userSolutionTemp);
                    ILPAnswer answer = this.fetchOrCreateAnswerWithType_number_questionReference_exercise(ILPAnswer.AnswerType.ANSWER_TYPE_USER, sequenceNumber, question.getReference(), question.getExercise());
                    user_answers.add(answer);
                    
                    // Since && binds tighter than ||, an item is correct when its correct answer's
                    // text is among the texts allowed for this placeholder, or when the item is
                    // empty and the key's own correct answer has an empty value.
                    if (correct_texts.contains(correctCorrectAnswerTemp) || keyIsEmpty && StringUtils.isEmpty(correctCorrectAnswer)) {
                        answer.setCorrect(true);
                    } else {
                        answer.setCorrect(false);
                    }
                    // The stored text pairs the placeholder key with the dropped item's number,
                    // for example "1=2".
                    answer.setText(String.format("%s=%s", userKey, userNumber));
                    if (answer.isCorrect()) {
                        rating.incrementNumCorrectAnswers();
                    } else {
                        rating.incrementNumWrongAnswers();
                    }
                    sequenceNumber += 1;
                }
            }
        }

        // In position mode each answer's number is replaced by the value after '=' (the slot index
        // from "n=slot"). An empty value clears the number to null.
        if (dragPosition) {
            for (ILPAnswer answer : user_answers) {
                String number = StringHelper.extractStringFrom_after(answer.getText(), "=");
                if (number.length() > 0) {
                    answer.setNumber(StringHelper.parseInt(number));
                } else {
                    answer.setNumber(null);
                }
            }
        }

        // - Set 'question' Status to 'answered'
        boolean exercise_answered = question.getExercise().isProcessed() || answered;
        question.getExercise().setProcessed(exercise_answered);
        question.getExercise().setProcessedDate(exercise_answered ? DateTime.now() : null);
        question.setAnswered(answered);

        return user_answers;
    }

    /**
     * Returns the flag stored during updateAnswersWithAnswerText_question_rating_selfEvaluation
     * and does no new evaluation.
     */
    @Override
    public Boolean isAnswerCorrect(ILPAnswer answer) {
        return answer.isCorrect();
    }

    // ------------------------------------------------------------------------------------------
    // - Private
    // ------------------------------------------------------------------------------------------

    private List<String> fetchAnswerTextsWithType_placeholderId_questionReference_exercise(ILPAnswer.AnswerType answerType, String placeholderId, String questionReference, ILPExercise exercise) throws PersistenceException {

        // - Fetch Answers
        List<ILPAnswer> answers = this.fetchAnswersWithType_placeholderId_questionReference_exercise(answerType, placeholderId, questionReference, exercise);

        // - Fetch "correctText" for each answer
        List<String> correct_texts = new ArrayList<>();
        // Collects the value part after '=' of each answer filtered for the placeholder. These are
        // the texts a dropped item is compared against.
        for (ILPAnswer answer : answers) {
            String correctAnswerTemp = StringHelper.extractString_after(answer.getText(), "=");
            correct_texts.add(correctAnswerTemp);
        }
        return correct_texts;
    }

    private List<ILPAnswer> fetchAnswersWithType_placeholderId_questionReference_exercise(ILPAnswer.AnswerType answerType, String placeholderId, String questionReference, ILPExercise exercise) throws PersistenceException {

        // - Init CourseManager
        ILPCourseManager courseManager = ILPCourseManager.instance();

        // - Fetch Answers
        ILPQuestion question = courseManager.fetchQuestionWithReference_exercise(questionReference, exercise);
        List<ILPAnswer> answers = courseManager.fetchAnswersWithType_question(answerType, question);

        // - Filter for 'placeholderId'
        List<ILPAnswer> placeholder_answers = new ArrayList<>();
        for (ILPAnswer answer : answers) {
            // Matching on placeholderId + "=" keeps placeholder "1" from also matching answers of
            // placeholder "10". Answers with null text are skipped.
            if (answer.getText() != null && answer.getText().startsWith(placeholderId + "=")) {
                placeholder_answers.add(answer);
            }
        }
        return placeholder_answers;
    }

    /**
     * Reports whether any key before '=' occurs twice among the answers, which switches the field
     * class to "placeholder-multi". Example: keys "1", "2", "1" give true on the third answer.
     * Null keys are skipped, and an empty list gives false.
     */
    boolean hasMultipleAnswerKeys(List<ILPAnswer> answers) {
        Map<String, String> answers_map = new HashMap<>(answers.size());
        for (ILPAnswer answer : answers) {
            String answerKey = StringHelper.extractStringFrom_until(answer.getText(), "=");
            if (answerKey == null) {
                continue;
            }
            if (answers_map.get(answerKey) != null) {
                return true;
            }
            answers_map.put(answerKey, answerKey);
        }
        return false;
    }

    /**
     * The placeholder is used as a regex pattern. Each match is replaced by the next number,
     * starting at fromIndex.
     */
    String replaceText_placeholder_bySequenceStartingAt(String text, String placeholder, int fromIndex) {

        // - Pattern To Match placeholder occurrences
        Pattern pattern = Pattern.compile(String.format("(%s)", placeholder));
        Matcher matcher = pattern.matcher(text);

        // - Replace each placeholder occurrence with sequential numbers
        while (matcher.find()) {
            
            int startIndex = matcher.start();
            int endIndex = matcher.end();
            // The matcher is rebuilt after every replacement because the text has changed, so each
            // search starts again from the beginning. This ends because the inserted digits no
            // longer match the placeholder. Example: two markers with fromIndex 0 become "0" and
            // "1" in text order.
            text = StringHelper.stringByReplacingCharactersInRange_withString(text, startIndex, endIndex, String.format("%d", fromIndex++));
            matcher = pattern.matcher(text);
        }
        return text;
    }

    // ------------------------------------------------------------------------------------------
    // - Methods to be implemented by Subclasses
    // ------------------------------------------------------------------------------------------

    public abstract void formatEditableQuestion_withCorrectAnswers_intoQuestionBuffer_answerPoolText_answerItemClass_answerFieldClass_answerGroupCssClass_contenteditable_randomized_placeholderMulti_showCorrection_fillEmptyPlaceholders(ILPQuestion question, List<ILPAnswer> answers, StringBuffer questionBuffer, StringBuffer answerPoolBuffer, String answerItemCssClass, String answerFieldCssClass, String answerGroupCssClass, boolean contenteditable, boolean randomized, boolean placeholderMulti, boolean showCorrection, boolean fillEmptyPlaceholders) throws PersistenceException;
}
