/*
 * Builds the HTML page for a marking exercise, where each question gets an editable text zone and,
 * in user mode, a toolbar of colour radio buttons plus an erase button.
 * loadExercise_answerDisplayMode picks each question's answer text, fills the per-question
 * placeholders and hands the assembled block to the inherited template loader.
 * finalizeLoadExercise then runs setupEditor in the web view for every question, so it only makes
 * sense after the page is loaded. updateAnswer_withAnswerText_rating stores edited text, sets
 * correctness through isAnswerCorrect and rates the answer. formatHTMLExercise_intoBuffer
 * separately renders question texts and saved user answers into a caller's buffer.
 */
package ch.miretec.ilp.vc.exs;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.HTMLUtils;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseAnswerRating;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ILPMarkExerciseStrategy extends ILPAbstractExerciseStrategy {

    private static ILogger logger = ILPLogManager.getLogger(ILPMarkExerciseStrategy.class);
    private String htmlTemplateFilename;
    private String currentColor = null;

    public ILPMarkExerciseStrategy() {
        // Template file handed to the inherited loader at the end of
        // loadExercise_answerDisplayMode.
        htmlTemplateFilename = "exerciseMarkTemplate.html";
    }

    @Override
    public void loadExercise_answerDisplayMode(ILPExercise exercise, ExerciseAnswerDisplayMode answerDisplayMode) {
        ILPCourseManager.instance();
        StringBuffer buffer = new StringBuffer(400);
        StringBuffer answerBuffer = new StringBuffer(400);
        if (!StringUtils.isBlank(exercise.getText())) {
            buffer.append(String.format(Locale.ENGLISH, "<div class='frage %s'>%s</div>", "exerciseText", exercise.getText()));
        }
        for (ILPQuestion question : exercise.getQuestions()) {
            ILPAnswer answer = null;
            // In user mode the user's answer is tried first. If it is missing, failed to load, or
            // has blank text and no links, the template answer is used instead. Other modes show
            // the correct answer. A failed fetch is only logged and leaves answer null.
            if (answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER) {
                try {
                    answer = exerciseDetailViewController.fetchAnswerWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question);
                } catch (PersistenceException e) {
                    logger.error("Could not fetch answer from question: " + question);
                }
                if (answer == null || (StringUtils.isBlank(answer.getText()) && answer.getLinks().isEmpty())) {
                    try {
                        answer = exerciseDetailViewController.fetchAnswerWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE, question);
                    } catch (PersistenceException e) {
                        logger.error("Could not fetch answer from question: " + question);
                    }
                }
            } else {
                try {
                    answer = exerciseDetailViewController.fetchAnswerWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, question);
                } catch (PersistenceException e) {
                    logger.error("Could not fetch answer from question: " + question);
                }
            }

            if(question.getText() != null){
                answerBuffer.append(String.format(Locale.ENGLISH, "<p class='questionText'>%s</p>", question.getText()));
            }
            // create editor
            String answerText = answer != null && StringUtils.isNotEmpty(answer.getText()) ? answer.getText() : "<br/>";
            // answerText falls back to "<br/>" when there is no answer or its text is empty, so
            // the editable div is never empty.
            StringBuffer formBuffer = new StringBuffer();
            if(answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER) {
                addToolbarWithColorsForQuestion_into(question, formBuffer);
            }else{
                formBuffer.append("<div style='height: 30px;'></div>");
            }
            // The "grammatic-zone ihave" classes, like the toolbar, appear only in user mode.
            String answerClass = (answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER ? "grammatic-zone ihave" : "");
            // The form keeps the ${question.reference} and ${answer.text} placeholders, which are
            // filled below. contenteditable comes from the question's "ContentEditable" property
            // and defaults to false.
            String formTemplate = String.format(Locale.ENGLISH,
                    "<form id='form-${question.reference}' class='exercise noAnnotationInside' method='post' action=''> <div id='content-${question.reference}' contenteditable='%s'  class='%s textEntry' >${answer.text}</div><br/></form> ",
                    ConverterUtil.convertBooleanToString(question.propertyBoolean_defaultValue("ContentEditable",false)),
                    answerClass);

            formBuffer.append(formTemplate);
            // load editor code
            fillAnswerBlock_answerHtml(answerBuffer, formBuffer.toString());
            // replace variables
            String text = answerBuffer.toString()
                    .replace("${question.reference}", question.getReference())
                    .replace("${answer.text}", answerText)
            ;
            // The placeholders are replaced across the whole accumulated buffer on every pass.
            // Because earlier forms no longer contain them, each form gets its own question's
            // reference and answer. Replacing only once after the loop would give every form the
            // last question's values.
            answerBuffer.setLength(0);
            answerBuffer.append(text);
        }

        // All question blocks go into the exercise buffer after the optional exercise text div.
        fillAnswerBlock_answerHtml(buffer, answerBuffer.toString());
        fillPlaceholdersAndLoadWebViewWithExercise_templateFile_text_answerDisplayMode(exercise, htmlTemplateFilename, buffer, answerDisplayMode);
    }

    private void addToolbarWithColorsForQuestion_into(ILPQuestion question, StringBuffer formBuffer) {
        ILPCourseManager.instance();
        ILPAnswer answer;
        try {
            answer = exerciseDetailViewController.fetchAnswerWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, question);
        } catch (PersistenceException e) {
            logger.error("Could not fetch answer from question: " + question);
            answer = null;
        }
        // Colours from the question's "Colors" property take precedence. The correct answer's HTML
        // is scanned only when that list is empty. If neither yields colours, the toolbar holds
        // only the erase button.
        List<String> colors = extractBackgroundColorsFromPresentationPropertiesIn(question);
        if( (colors == null || colors.size() == 0) && answer != null ){
            colors = extractBackgroundColorsFromHtml(answer.getText());
        }

        // Element ids use the question number, while the mark span id uses the question reference.
        formBuffer.append(String.format(Locale.ENGLISH, "<div class='toolbar selectUiToolbar' id='toolbar-%d' class='ui-widget-header ui-corner-all noAnnotationInside'>", question.getNumber()));
        formBuffer.append(String.format(Locale.ENGLISH, "<span id='mark-%s'>", question.getReference()));
        for (int i = 0; i < colors.size(); i++) {
            String str = colors.get(i);
            // One radio button per colour, with ids mark-<number>-<index>. All of them share the
            // name 'mark', so only one can be selected at a time. Clicking passes the raw colour
            // string to ILP_SetPaintElementColor.
            formBuffer.append(String.format(Locale.ENGLISH, "<input type='radio' class='markSelection' id='mark-%d-%d' name='mark' %s onclick=\"javascript:ILP_SetPaintElementColor('%s')\"><label for='mark-%d-%d'><span style='background-color: %s;'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</span></label>", question.getNumber(), i, "", str, question.getNumber(), i, str));
        }
        // The erase option shares the same radio group, so selecting it deselects any colour.
        formBuffer.append(String.format(Locale.ENGLISH, "<input type='radio' class='markSelection' id='erase-%d' name='mark' onclick=\"javascript:ILP_SetPaintDelete()\"><label for='erase-%d' class='button-icon'><img src='http://bundle/exercises/images/erase@2x.png'/></label>", question.getNumber(), question.getNumber()));
        formBuffer.append("</span>");
        formBuffer.append("</div>");
    }

    /**
     * The lazy capture stops at the first semicolon, space or quote. For example,
     * style='background-color: yellow;' yields "yellow". The HashSet removes duplicates, but the
     * returned order is not defined, so toolbar order can vary between loads.
     */
    private List<String> extractBackgroundColorsFromHtml(String html) {
        Set all = new HashSet();
        String pattern = String.format("background-color:\\s*([^\"';]+?)[; \"']");
        Matcher matcher = Pattern.compile(pattern).matcher(html);

        while (matcher.find()) {
            all.add(html.substring(matcher.start(1), matcher.end(1)));
        }
        List list = new ArrayList(all);

        return list;

    }

    /**
     * Splits the normalised "Colors" property on commas without trimming, so "red,blue" gives
     * ["red", "blue"] while "red, blue" gives ["red", " blue"]. A blank property gives an empty
     * list, never null.
     */
    private List<String> extractBackgroundColorsFromPresentationPropertiesIn(ILPQuestion question) {
        List<String> list = new ArrayList<>();
        String colorsProperty = question.propertyString_defaultValue("Colors", "");
        colorsProperty = StringHelper.normalizeBracketString(colorsProperty);
        if (StringUtils.isNotBlank(colorsProperty)) {
            Collections.addAll(list, colorsProperty.split(","));
        }
        return list;
    }

    @Override
    public void finalizeLoadExercise(ILPExercise exercise) {
        // Runs one setupEditor call per question, keyed by the same reference used in the form and
        // content ids.
        Iterator<ILPQuestion> i = exercise.getQuestions().iterator();
        while (i.hasNext()) {
            ILPQuestion question = i.next();
            String theJS = String.format("setupEditor ('%s') ;", question.getReference());
            webView.execute(theJS);
        }
    }

    /**
     * Returns true only when new text was stored. Empty text changes nothing but still recomputes
     * correctness and applies the rating.
     */
    @Override
    public boolean updateAnswer_withAnswerText_rating(ILPAnswer answer, String text, ILPExerciseAnswerRating rating) {
        boolean updated = false;
        int length = text.length();
        if (length > 0) {
            String answerText = answer.getText();
            if (!text.equals(answerText)) {
                // An answer with no stored text that is submitted exactly equal to the template
                // answer is left untouched. It returns false before correctness or rating are
                // applied. If the template lookup throws, the error is logged and the text is
                // saved anyway.
                if (answerText == null) {
                    try {
                        ILPAnswer templateAnswer = fetchAnswerWithType_questionReference_exercise(ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE, answer.getQuestion().getReference(), answer.getQuestion().getExercise());
                        String templateText = (templateAnswer != null)?templateAnswer.getText():null;
                        if(templateText!=null && text.equals(templateText)){
                            //user did same as template .. nothing to change
                            return false;
                        }
                    } catch (Exception e) {
                        logger.error(String.format(Locale.ENGLISH, "Could not get templateAnswer for answer: %s", e));
                    }


                }
                answer.setText(text);
                updated = true;
            }
        }
        // Runs even when the text did not change. The value may be null when no correct answer
        // could be found.
        answer.setCorrect(isAnswerCorrect(answer));

        rateAnswer(answer,rating);
        return updated;
    }

    @Override
    public Boolean isAnswerCorrect(ILPAnswer answer) {
        // The correct answer is looked up by this answer's number within its question. Both texts
        // are trimmed and passed through the same HTML-to-plain-text conversion before the
        // equality check. The method returns null, not false, when no correct answer exists or the
        // fetch fails.
        ILPCourseManager courseManager = ILPCourseManager.instance();
        ILPAnswer correctAnswer = null;
        ILPQuestion question = answer.getQuestion();

        try {
            correctAnswer = courseManager.fetchAnswerWithType_number_question(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, answer.getNumber(), question);
        } catch (PersistenceException e) {
            logger.error("Could not fetch answer from question: " + question);
        }

        if (correctAnswer != null) {
            String solutionText = StringHelper.trim(answer.getText());
            String correctText = StringHelper.trim(correctAnswer.getText());


            solutionText = HTMLUtils.stringByConvertingHTMLToPlainText(solutionText);
            correctText = HTMLUtils.stringByConvertingHTMLToPlainText(correctText);


            return solutionText.equals(correctText);
        } else {
            return null;
        }
    }

    /**
     * Writes a heading with the exercise id and title, then for each question its text (with img
     * patterns and the ${answerBlock} placeholder removed) and an answerBlock div with one
     * paragraph per saved user answer. Question text is written only if its plain-text form is
     * non-empty. A failed answer fetch leaves the block empty, and each question ends with an hr.
     */
    public void formatHTMLExercise_intoBuffer(ILPExercise exercise, StringBuffer buffer) {
        buffer.append(String.format(Locale.ENGLISH, "<div><br/><h3>%s %s</h3>", exercise.getExerciseId(), exercise.getTitle()));
        for (ILPQuestion question : exercise.getQuestions()) {
            String questionText = question.getText();
            if (questionText != null && questionText.length() > 0) {
                questionText = StringHelper.removeSimilarPattern_fromString("img", questionText);
                questionText = questionText.replace("${answerBlock}", "");
                String questionTextWithoutHTML = HTMLUtils.prettyPrintHTMLToPlainText(questionText);
                if (questionTextWithoutHTML.length() > 0) {
                    buffer.append(String.format(Locale.ENGLISH, "<div class='questionText'>%s</div><br/>", questionText));
                }
            }
            List<ILPAnswer> answers = Collections.emptyList();
            try {
                answers = ILPCourseManager.instance().fetchAnswersWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question);
            } catch (PersistenceException e) {
                logger.error("Could not fetch answer from question: " + question);
            }

            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("<div class='answerBlock'>");
            for (ILPAnswer answer : answers) {
                try {
                    String answerText = formatHTMLAnswer(answer);
                    stringBuffer.append(String.format(Locale.ENGLISH, "<p>%s</p>", answerText));
                } catch (PersistenceException e) {
                    logger.error("Could not formate answer: " + answer);
                }
            }
            stringBuffer.append("</div>");

            buffer.append(String.format(Locale.ENGLISH, "%s<hr/>", stringBuffer));
        }
        buffer.append("</div>");
    }


}
