/*
 * Holds the filter settings for an exercise list (difficulty, solved state, correctness and
 * category) and turns them into one course-manager query. The result is stored and handed to the
 * delegate. The constructor loads the category tags of the given issue, and initializeCategories
 * can later reload them for the issue or its whole course. Setters only store filter values;
 * nothing is re-queried until queryAndUpdate runs and reads them. resetSolvedExercises asks for
 * confirmation, deletes user answers and then re-runs the same query.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ViewHelper;
import ch.miretec.ilp.book.co.ILPInitializer;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.util.ArrayList;
import java.util.List;

public class ILPFilterExercisesViewController {

    private static ILogger logger = ILPLogManager.getLogger(ILPFilterExercisesViewController.class);

    /**
     * Issue whose exercises are filtered. Its course also supplies the course-wide query scope and
     * the course properties, so it must be non-null before queryAndUpdate or isDifficultyExclusive
     * runs.
     */
    private ILPIssueDef currentIssue;
    /**
     * While this is null, queryAndUpdate neither queries nor notifies the delegate.
     */
    private ILPExercise.ExerciseGroup currentExerciseGroup;
    /**
     * Handed unchanged to the query, together with the result of isDifficultyExclusive.
     */
    private ILPExercise.ExerciseDifficultyType exerciseDifficulty;
    /**
     * Filter solved exercises. Values: null - all exercises, true/false
     * solved or un-solved.
     */
    private Boolean exercisesSolved;
    /**
     * Filter correct exercises. Values: null - all exercises, true/false correct or wrong
     */
    private Boolean exercisesCorrect;
    // filter category
    private String category = null;
    /**
     * Tags offered for the category filter, replaced by the constructor and by
     * initializeCategories. It stays null if the first tag fetch fails.
     */
    private String[] categories = null;
    /**
     * Latest query result. It starts empty and is replaced, not appended to, by each successful
     * queryAndUpdate.
     */
    private List<ILPExercise> selectedExercises = new ArrayList<ILPExercise>();

    /**
     * Receives the new list after each query and a reloadCurrentExercise call after a confirmed
     * reset.
     */
    private FilterExercisesDelegate delegate;

    public ILPFilterExercisesViewController(ILPIssueDef currentIssue,  ILPExercise.ExerciseGroup currentExerciseGroup, final FilterExercisesDelegate delegate) {

        this.currentIssue = currentIssue;
        this.currentExerciseGroup = currentExerciseGroup;
        this.delegate = delegate;

        // fetch the exercise categories of the current issue
        ILPCourseManager courseManager = ILPCourseManager.instance();
        // A persistence failure is only logged, so the controller is still built, with categories
        // left null.
        try {
            String[] tags = courseManager.fetchExerciseTagsOfIssue_orCourse(currentIssue, null);
            setCategories(tags);
        } catch (PersistenceException e) {
            logger.error("Could not get categories. " + e.toString());
        }
    }

    /**
     * Reads the same course property as isDifficultyExclusive, so both always return the same
     * value.
     */
    public boolean isShowDifficultyAll() {
	return isDifficultyExclusive();
    }

    public boolean isDifficultyExclusive() {
	// Read from the course on every call, not cached. It is false when the course does not define
	// the property.
	return currentIssue.getCourse().propertyBooleanWithName_defaultValue("exerciseFilterDifficultyExclusive", false);
    }

    /**
     * allIssuesOn chooses the query scope: true passes the course with a null issue, and false
     * passes the issue with a null course.
     */
    public void queryAndUpdate(final boolean allIssuesOn) {
        Float ratingGTE = null;
        Float ratingLTE = null;
        // Maps the correctness filter to a rating bound. true sets only ratingGTE = 0.95, false
        // sets only ratingLTE = 0.95, and null leaves both null. For example, exercisesCorrect =
        // false gives (null, 0.95).
        if (exercisesCorrect != null) {
            // check if correct or incorrect exercises should be included
            if (exercisesCorrect) {
                ratingGTE = 0.95f;
            } else {
                ratingLTE = 0.95f;
            }
        }
	// The sort field comes from a course property with default "order". It is trimmed so spaces
	// around the property value never reach the query.
	String sortedBy = currentIssue.getCourse().propertyStringWithName_defaultValue("exerciseSortField", "order").trim();
        // If the query throws, the error is logged, selectedExercises keeps its previous list and
        // the delegate is not called.
        try {
            if (currentExerciseGroup != null) {
                if (allIssuesOn) {
                    List<ILPExercise> exercises;
                    exercises = ILPCourseManager.instance().prepareFetchedResultsControllerWithExercisesOfIssue_orCourse_exerciseGroup_sortBy_difficulty_filterExclusive_tag_processed_ratingGTE_ratingLTE(
                            null, currentIssue.getCourse(), currentExerciseGroup, sortedBy, exerciseDifficulty, isDifficultyExclusive(), category, exercisesSolved, ratingGTE, ratingLTE);
                    setSelectedExercises(exercises);
                } else {
                    List<ILPExercise> exercises;
                    exercises = ILPCourseManager.instance().prepareFetchedResultsControllerWithExercisesOfIssue_orCourse_exerciseGroup_sortBy_difficulty_filterExclusive_tag_processed_ratingGTE_ratingLTE(
                            currentIssue, null, currentExerciseGroup, sortedBy, exerciseDifficulty, isDifficultyExclusive(), category, exercisesSolved, ratingGTE, ratingLTE);
                    setSelectedExercises(exercises);
                }
                // The delegate is told to reload with every result, an empty one included, so the
                // view never keeps exercises that no longer match.
                delegate.reloadExercises(selectedExercises);
            }
        } catch (Exception e) {
            logger.error("Could not get query exercises for issue: " + currentIssue, e);
        }
    }

    /**
     * Returns at once. The reset runs later in the callback, and only when the dialog reports
     * choice 0; any other choice changes nothing.
     */
    public void resetSolvedExercises(final boolean allIssuesOn) {

        ViewHelper vh = ILPBaseRegistry.instance().getViewHelper();
        vh.askOptionCodeAsync(new ViewHelper.AsyncViewCallback() {

            @Override
            public void handleResult(int choice) {
                if (choice == 0) {
                    // Deletes user answers for every exercise group of the issue, while the
                    // randomizing step below is limited to currentExerciseGroup.
                    ILPCourseManager.instance().markAllAnswersDeletedOfIssue_answerType_exerciseGroup(currentIssue, ILPAnswer.AnswerType.ANSWER_TYPE_USER, ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY);
                    ILPInitializer.instance().randomizeExercisesIfDefinedOfIssue_exerciseGroup(currentIssue, currentExerciseGroup);
                    try {
                        // A failed touch is only logged; the list is still re-queried and the
                        // current exercise reloaded.
                        ILPCourseManager.instance().touchIssue(currentIssue);
                    } catch (PersistenceException e) {
                        logger.error("Could not touch issue " + currentIssue, e);
                    }
                    // The re-query comes after the deletion so the solved and correct filters see
                    // the cleared answers. The delegate then reloads the exercise it is showing.
                    queryAndUpdate(allIssuesOn);
                    delegate.reloadCurrentExercise();
                }
            }

        }, "message.confirm.reset.answers", "title.confirmation", "label.ok", "label.cancel");
    }

    /**
     * Same tag fetch as in the constructor, but with allIssues the tags come from the whole course
     * of currentIssue. On failure, categories keep their previous value.
     */
    public void initializeCategories(boolean allIssues) {
        ILPCourseManager courseManager = ILPCourseManager.instance();
        try {
            if (allIssues) {
                String[] tags = courseManager.fetchExerciseTagsOfIssue_orCourse(null, currentIssue.getCourse());
                setCategories(tags);
            } else {
                String[] tags = courseManager.fetchExerciseTagsOfIssue_orCourse(currentIssue, null);
                setCategories(tags);
            }
        } catch (PersistenceException e) {
            logger.error("Could not fetch exercise tags of issue: " + (currentIssue != null ? currentIssue.getTitle() : ""), e);
        }
    }

    public ILPIssueDef getCurrentIssue() {
        return currentIssue;
    }

    public void setCurrentIssue(ILPIssueDef currentIssue) {
        this.currentIssue = currentIssue;
    }

    public ILPExercise.ExerciseGroup getCurrentExerciseGroup() {
        return currentExerciseGroup;
    }

    public void setCurrentExerciseGroup(ILPExercise.ExerciseGroup currentExerciseGroup) {
        this.currentExerciseGroup = currentExerciseGroup;
    }

    public ILPExercise.ExerciseDifficultyType getExerciseDifficulty() {
        return exerciseDifficulty;
    }

    public void setExerciseDifficulty(ILPExercise.ExerciseDifficultyType exerciseDifficulty) {
        this.exerciseDifficulty = exerciseDifficulty;
    }

    public Boolean getExercisesSolved() {
        return exercisesSolved;
    }

    public void setExercisesSolved(Boolean exercisesSolved) {
        this.exercisesSolved = exercisesSolved;
    }

    public Boolean getExercisesCorrect() {
        return exercisesCorrect;
    }

    public void setExercisesCorrect(Boolean exercisesCorrect) {
        this.exercisesCorrect = exercisesCorrect;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String[] getCategories() {
        return categories;
    }

    public void setCategories(String[] categories) {
        this.categories = categories;
    }

    public List<ILPExercise> getSelectedExercises() {
        return selectedExercises;
    }

    /**
     * Stores the list reference itself. queryAndUpdate passes this same reference to the delegate.
     */
    public void setSelectedExercises(List<ILPExercise> selectedExercises) {
        this.selectedExercises = selectedExercises;
    }

    public interface FilterExercisesDelegate {

        public void reloadExercises(List<ILPExercise> exercises);

        public void reloadCurrentExercise();

        public void refreshExerciseInTOC();
    }

}
