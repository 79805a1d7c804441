/*
 * Stores the annotation fetched by the inherited strategy as the text of a drawing-exercise
 * answer, marks that exercise processed, persists answer and exercise, touches the issue, then
 * posts view events so the exercise and its table-of-contents entry refresh. The inherited
 * imageAnnotationStrategy must be set before storeAnnotation runs.
 */
package ch.miretec.ilp.vc.img;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.co.ILPViewRegistry;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Stores the retrieved annotation as the answer of a drawing exercise.
 */
public class ILPDrawingExerciseImageAnnotationViewController extends ILPImageAnnotationViewController {
    private static ILogger logger = ILPLogManager.getLogger(ILPDrawingExerciseImageAnnotationViewController.class);
    private ILPAnswer answer;

    public ILPDrawingExerciseImageAnnotationViewController(UIImage image, String noteKey, ILPAnswer answer) {
        super(image, noteKey);
        this.answer = answer;
    }
    
    @Override
    public void storeAnnotation() {

        // Stored as returned, even if empty; a null annotation is not stored.
        String newAnnotation = imageAnnotationStrategy.retrieveAnnotation();
        // Only a null result aborts, before anything is changed; an empty string from the strategy
        // still overwrites the answer text.
        if (newAnnotation == null) {
            logger.error("Could not retrieve annotation for answer: " + answer.getQuestion().getReference());
            return;
        }
        // Kept only so the log can report the size before and after.
        String oldAnnotation = answer.getText();
        answer.setText(newAnnotation);
        answer.setLastUpdate(new Date());
        answer.getQuestion().getExercise().setProcessed(true);
        answer.getQuestion().getExercise().setProcessedDate(DateTime.now());
        // The answer and exercise are already changed in memory, so if persistence fails it is
        // only logged and the reload events below are still posted.
        try {
            ILPPersistenceManager.instance().getAnswerDao().update(answer);
            ILPPersistenceManager.instance().getExerciseDao().update(answer.getQuestion().getExercise());
            ILPCourseManager.instance().touchIssue(answer.getQuestion().getExercise().getIssue());
            logger.info("Updated answer: " + answer + 
                    ", size before: " + (oldAnnotation != null ? oldAnnotation.length() : "0") + 
                    ", size after: " + (newAnnotation != null ? newAnnotation.length() : "0"));
        } catch (Exception e) {
            logger.error("Could not update answer: " + answer.getQuestion().getReference(), e);
        }

        Map<String, Object> infos = new HashMap<>();
        infos.put("issue", answer.getQuestion().getExercise().getIssue());
        infos.put("exercise", answer.getQuestion().getExercise());

        // An exercise that is busy gets a window reload event instead of a full exercise reload.
        if (!ILPViewRegistry.instance().isExerciseBusy(answer.getQuestion().getExercise())) {
            ILPViewRegistry.instance().getViewMediator().postEvent("reloadExercise", infos);

        } else {
            ILPViewRegistry.instance().getViewMediator().postEvent("reloadExerciseWindow", infos);
        }

        // Posted in both cases, after either reload event.
        ILPViewRegistry.instance().getViewMediator().postEvent("refreshExerciseInTOC", infos);
    }
}
