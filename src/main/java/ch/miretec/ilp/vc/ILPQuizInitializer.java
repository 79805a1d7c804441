/*
 * Drives one quiz session through a detail view controller. It configures a master view controller
 * with issues or exercise keys, starts it, steps from exercise to exercise, and ends it by posting
 * a "quizFinished" event. Each rating passes through setRatingForCurrentExercise, which updates
 * counters in the shared settings helper and fetches the user answer for the exercise's first
 * question. It then reschedules the exercise by the easiness-interval method or the learning-box
 * method, depending on the repetition mode in settings. Settings carry state across sessions:
 * series averages, record streaks and the last finished learning box.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseSubGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.quiz.ILPQuizPortalHTMLBuilder;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage.WebV2BoxMessageState;

import java.sql.SQLException;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

public class ILPQuizInitializer
{
    static ILogger logger = ILPLogManager.getLogger(ILPQuizInitializer.class);
    /**
     * When true, the next launchQuiz call only displays the warning; showResetWarning clears the
     * flag, so a later call starts the quiz.
     */
    private boolean showResetWarning = false;
    /**
     * Set from outside through setCurrentLearningBox; exitQuiz stores it as the last finished box,
     * but only in learning-box mode and only when it is not null.
     */
    private ExerciseSubGroup currentLearningBox = null;

    /**
     * Maps between a stored integer code and the order of the quiz exercises; a code read from
     * settings becomes a constant again through get.
     */
    public static enum QuizExerciseOrderType
    {

        QUIZ_EXERCISE_ORDER_TYPE_RANDOM(0),
        QUIZ_EXERCISE_ORDER_TYPE_SEQUENCE(1);
        private int code;
        private final static Map<Integer, QuizExerciseOrderType> lookup = new HashMap<Integer, QuizExerciseOrderType>();

        private QuizExerciseOrderType(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }

        /**
         * Enum constants are created before this block runs, so every constant is in lookup once
         * class initialization completes; if two constants shared a code, only the later one would
         * stay reachable.
         */
        static
        {
            for ( QuizExerciseOrderType value : EnumSet.allOf( QuizExerciseOrderType.class ) )
            {
                lookup.put( value.getCode(), value );
            }
        }

        /**
         * Unknown codes fall back to random order: get(1) gives the sequence constant, while
         * get(7) gives random.
         */
        public static QuizExerciseOrderType get(int code)
        {
            QuizExerciseOrderType result = lookup.get( code );
            if ( result == null )
            {
                result =  QUIZ_EXERCISE_ORDER_TYPE_RANDOM;
            }
            return result;
        }
    }

    /**
     * Selects how a rated exercise is rescheduled in setRatingForCurrentExercise: supermemo picks
     * the easiness-interval update, learning box and user pick the box update, and undefined picks
     * neither.
     */
    public static enum QuizRepetitionModeType
    {
        QUIZ_REPETITION_MODE_TYPE_UNDEFINED(0),
        QUIZ_REPETITION_MODE_TYPE_SUPERMEMO(1),
        QUIZ_REPETITION_MODE_TYPE_LEARNING_BOX(2),
        QUIZ_REPETITION_MODE_TYPE_USER(3);
        private int code;
        private final static Map<Integer, QuizRepetitionModeType> lookup = new HashMap<Integer, QuizRepetitionModeType>();

        private QuizRepetitionModeType(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }

        static
        {
            for ( QuizRepetitionModeType value : EnumSet.allOf( QuizRepetitionModeType.class ) )
            {
                lookup.put( value.getCode(), value );
            }
        }

        /**
         * Unknown codes fall back to supermemo, so get(9) yields the supermemo constant while
         * get(0) still yields undefined.
         */
        public static QuizRepetitionModeType get(int code)
        {
            QuizRepetitionModeType result = lookup.get( code );
            if ( result == null )
            {
                result =  QUIZ_REPETITION_MODE_TYPE_SUPERMEMO;
            }
            return result;
        }
    }
    ILPExerciseDetailViewController exerciseDetailViewController;
    /**
     * Field initializers run before the constructor body, so when the master controller receives
     * this reference, exerciseDetailViewController is still null.
     */
    ILPQuizMasterViewController masterViewController = new ILPQuizMasterViewController( this );

    public ILPQuizInitializer(
            ILPExerciseDetailViewController exerciseDetailViewController,
            boolean showResetWarning)
    {
        this.exerciseDetailViewController = exerciseDetailViewController;
        this.showResetWarning = showResetWarning;
    }

    public ILPQuizInitializer(ILPExerciseDetailViewController exerciseDetailViewController)
    {
        this( exerciseDetailViewController, false );
    }

    /**
     * In learning-box mode the subgroup is proposed from the given issues; in every other mode it
     * is the user's chosen subgroup from settings. The mode is passed along so the master
     * controller works with the same value.
     */
    public void configureWithIssues(List<ILPIssueDef> issues)
    {
        QuizRepetitionModeType quizRepetitionMode = ILPSettingsHelper.instance().getQuizRepetitionMode();
        ExerciseSubGroup exerciseSubGroup = null;

        if ( quizRepetitionMode == QuizRepetitionModeType.QUIZ_REPETITION_MODE_TYPE_LEARNING_BOX )
        {
            exerciseSubGroup = ILPQuizHelper.getExerciseSubGroupPropositionForIssues( issues );
        } else
        {
            exerciseSubGroup = ILPSettingsHelper.instance().getQuizUserRepetitionModeExerciseSubGroup();
        }

        this.masterViewController.configure( issues, quizRepetitionMode, exerciseSubGroup );
    }

    /**
     * Configures by explicit exercise primary keys, with no repetition mode or subgroup.
     */
    public void configureWithExercisePks(List<Integer> exercisePks)
    {
        this.masterViewController.configure( exercisePks );
    }

    /**
     * Starts the quiz, unless a reset warning has to be shown first; in that
     * case only the warning is shown.
     */
    public void launchQuiz()
    {
        if ( showResetWarning )
        {
            this.showResetWarning();
            logger.info( "Showing reset warning before quiz launch" );
            return;
        }

        // Uses equals on the stored value, so the settings helper must not return null here.
        if ( ILPSettingsHelper.instance().getQuizLearningBoxPreviousFinishedExerciseSubGroup().equals( ExerciseSubGroup.EXERCISE_SUBGROUP_ANY ) )
        {
            // No learning box finished yet, start with the first box
            ILPSettingsHelper.instance().setQuizLearningBoxPreviousFinishedExerciseSubGroup( ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX1 );
        }

        QuizExerciseOrderType exerciseOrder = ILPSettingsHelper.instance().getQuizExerciseOrder();

        // Before the reset, a non-negative average from the finished series becomes the
        // last-series average; for example 0.75 is copied over, while a negative value leaves the
        // earlier last-series average in place.
        float averageScore = ILPSettingsHelper.instance().getQuizAverageScoreOfCurrentSeries();
        if ( averageScore >= 0 )
        {
            ILPSettingsHelper.instance().setQuizAverageScoreOfLastSeries( averageScore );
        }
        ILPSettingsHelper.instance().setQuizAverageScoreOfCurrentSeries( 0 ); // reset

        // Marks the session as in quiz mode before the master controller loads its first exercise.
        this.exerciseDetailViewController.getSessionContext().setObjectForKey(
                "session.quiz.mode", true );
        this.masterViewController.launchQuiz( exerciseOrder );
    }

    public void continueQuiz()
    {
        // Releases the current exercise from the busy registry, matching addBusyExercise in
        // loadExercise; when nextExercise reports nothing left, exitQuiz ends the session.
        ILPViewRegistry.instance().removeBusyExercise( this.masterViewController.getCurrentExercise() );
        if ( this.masterViewController.nextExercise() )
        {
            this.masterViewController.makeCurrentExerciseLoad();
        }
        else
        {
            logger.info( "Continue quiz: no exercise left, quiz has finished." );
            this.exitQuiz();
        }
    }

    public void exitQuiz()
    {

        // Clears the displayed content before the end is reported.
        this.exerciseDetailViewController.getWebView().setText( "" );
        // Only in learning-box mode, and only when a current box was set, is that box saved as the
        // last finished one.
        if (ILPSettingsHelper.instance().getQuizRepetitionMode().equals( QuizRepetitionModeType.QUIZ_REPETITION_MODE_TYPE_LEARNING_BOX ) && currentLearningBox!=null)
        {
            ILPSettingsHelper.instance().setQuizLearningBoxPreviousFinishedExerciseSubGroup( currentLearningBox );
        }

        Map<String, Object> detail = new HashMap<String, Object>();
        // Listeners receive the keys of the whole series together with the detail view controller.
        detail.put( "exercisePks", masterViewController.getExerciseSeriesPks() );
        detail.put(
                "detailViewController",
                this.exerciseDetailViewController );

        ILPViewRegistry.instance().getViewMediator().postEvent(
                "quizFinished",
                detail );
    }

    public ILPExercise getCurrentExercise()
    {
        return this.masterViewController.getCurrentExercise();
    }

    public void storeCurrentExercise()
    {
        this.exerciseDetailViewController.storeCurrentExercise( false );
    }

    public void setRatingForCurrentExercise(float score)
    {

        // The answer time is taken first, and then all counters are updated; the counters
        // therefore change even when fetching the answer fails and the method returns early.
        float answerTimeSecs = masterViewController.getTimeInSecsSinceLoad();
        this.handleExerciseStatisticsValues( score );
        ILPQuestion question = this.masterViewController.getCurrentExercise().getFirstQuestion();


        ILPAnswer previousAnswer = null;
        ILPAnswer newAnswer = null;
        try
        {
            // fetch
            previousAnswer = ILPCourseManager.instance().fetchAnswerWithType_number_question(
                    ILPAnswer.AnswerType.ANSWER_TYPE_USER,
                    0,
                    question );
            newAnswer = ILPCourseManager.instance().fetchOrCreateAnswerWithType_number_question(
                    ILPAnswer.AnswerType.ANSWER_TYPE_USER,
                    0,
                    question );
        }
        catch (PersistenceException ex)
        {
            logger.error( "Could not fetch or create answer for question with pk: " + question.getPk() + ". Will not set rating for current exercise.", ex );
            return;
        }
        // In undefined mode neither update runs, yet the answer is still saved and the exercise
        // still gets its rating and access date.
        if ( ILPSettingsHelper.instance().getQuizRepetitionMode() == QuizRepetitionModeType.QUIZ_REPETITION_MODE_TYPE_SUPERMEMO )
        {
            this.updateExerciseSuperMemoWithScore_answerTime_previousAnswer_newAnswer(
                    score,
                    answerTimeSecs,
                    previousAnswer,
                    newAnswer );
        }
        else if ( ILPSettingsHelper.instance().getQuizRepetitionMode() == QuizRepetitionModeType.QUIZ_REPETITION_MODE_TYPE_LEARNING_BOX
                || ILPSettingsHelper.instance().getQuizRepetitionMode() == QuizRepetitionModeType.QUIZ_REPETITION_MODE_TYPE_USER )
        {
            this.updateExerciseLearningBoxWithScore_answerTime_previousAnswer_newAnswer(
                    score,
                    answerTimeSecs,
                    previousAnswer,
                    newAnswer );
        }

        // A failed answer update is only logged; the exercise is still saved below.
        try
        {
            ILPPersistenceManager.instance().getAnswerDao().update( newAnswer );
        }
        catch (SQLException ex)
        {
            logger.error( "Could not update answer with pk: " + newAnswer.getPk(), ex );

        }

        this.masterViewController.getCurrentExercise().setLastAccess( new Date() );

        this.masterViewController.getCurrentExercise().setRating( score );
        try
        {
            ILPPersistenceManager.instance().getExerciseDao().update( this.masterViewController.getCurrentExercise() );
        }
        catch (Exception e)
        {
            logger.error( "Could not store exercise: " + this.masterViewController.getCurrentExercise().getExerciseId(), e );
        }
    }

    /**
     * Stores a new record only when the number of exercises done in this session exceeds the
     * stored longest series; an equal count leaves it unchanged.
     */
    private void countLongestExerciseSeries()
    {
        int currentExerciseSeries = this.masterViewController.countExercisesDone();
        if ( currentExerciseSeries > ILPSettingsHelper.instance().getQuizLongestExerciseSeriesCompleted() )
        {
            ILPSettingsHelper.instance().setQuizLongestExerciseSeriesCompleted( currentExerciseSeries );
        }
    }

    private void handleExerciseStatisticsValues(float score)
    {
        this.countCorrectUnsureFailed( score );
        this.countSeriesOfCorrectAnswers( score );
        this.countLongestExerciseSeries();
        this.countAverageSeriesScore( score );
    }

    /**
     * Scores within 0.001 of 1 count as correct, and scores within 0.001 of 0 count as failed,
     * both in the session and in the settings totals; any other score, such as 0.5 or even a
     * negative one, counts as unsure.
     */
    private void countCorrectUnsureFailed(float score)
    {
        if ( Math.abs( 1 - score ) < 0.001 )
        {
            this.masterViewController.incrementCountCorrect();
            ILPSettingsHelper.instance().incrementQuizTotalCorrectExercises();
        }
        else if ( Math.abs( score ) < 0.001 )
        {
            this.masterViewController.incrementCountFailed();
            ILPSettingsHelper.instance().incrementQuizTotalFailedExercises();
        }
        else
        {
            this.masterViewController.incrementCountUnsure();
            ILPSettingsHelper.instance().incrementQuizTotalUnsureExercises();
        }
    }

    /**
     * A correct score extends the streak and raises the stored record when it is exceeded: a fifth
     * correct answer in a row over a record of 4 stores 5. Any other score resets the streak to 0.
     */
    private void countSeriesOfCorrectAnswers(float score)
    {
        if ( Math.abs( 1 - score ) < 0.001 )
        {
            int succesiveCorrectAnswers = this.masterViewController.incrementCountSuccessiveCorrectAnswers();
            if ( succesiveCorrectAnswers > ILPSettingsHelper.instance().getQuizHighestNumberSuccessiveCorrectAnswers() )
            {
                ILPSettingsHelper.instance().setQuizHighestNumberSuccessiveCorrectAnswers( succesiveCorrectAnswers );
            }
        }
        else
        {
            this.masterViewController.setCountSuccessiveCorrectAnswers( 0 );
        }

    }

    /**
     * Keep track of the average score of the current exercise series.
     *
     * @param score
     */
    private void countAverageSeriesScore(float score)
    {
        this.masterViewController.addToTotalScore( score );
        float averageScore = this.masterViewController.getAverageScore();
        // Saved after each rating so that launchQuiz can move it into the last-series average at
        // the next start.
        ILPSettingsHelper.instance().setQuizAverageScoreOfCurrentSeries( averageScore );
    }

    private void showResetWarning()
    {
        ILPQuizPortalHTMLBuilder quizPortalBuilder = new ILPQuizPortalHTMLBuilder( null, this.exerciseDetailViewController );

        String title = LocalizedString.nls(
                "quiz.message.resetWarning.title" );
        String text = LocalizedString.nls(
                "quiz.message.resetWarning.text" );
        ILPWebV2BoxMessage infoBoxMessage = new ILPWebV2BoxMessage(
                title, text, WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_INFO, false );
        this.exerciseDetailViewController.addPreparedBoxMessage( infoBoxMessage );

        String resetWarningHTML = quizPortalBuilder.getResetWarning();
        try
        {
            // Waits half a second on the calling thread before replacing the web view text; an
            // interruption is swallowed and the text is still set.
            Thread.sleep( 500 );
        }
        catch (InterruptedException ex)
        {
        }
        this.exerciseDetailViewController.getWebView().setText( resetWarningHTML );
        // Cleared so that the next launchQuiz call starts the quiz instead.
        showResetWarning= false;
    }

    /**
     * A null exercise ends the quiz with an event that carries only the detail view controller,
     * without exercise keys. Otherwise the profile's current issue follows the exercise, and the
     * exercise is marked busy until continueQuiz releases it.
     */
    protected void loadExercise(ILPExercise exercise)
    {
        if ( exercise == null )
        {
            logger.error( "Loading exercise not possible. Exercise is null. Finish Quiz." );
            Map<String, Object> detail = new HashMap<String, Object>();
            detail.put( "detailViewController",
                    this.exerciseDetailViewController );

            ILPViewRegistry.instance().getViewMediator().postEvent(
                    "quizFinished",
                    detail );
        }
        else
        {
            ILPProfileManager.instance().getCurrentProfile().setCurrentIssue( exercise.getIssue() );
            ILPViewRegistry.instance().addBusyExercise( exercise, null );
            this.exerciseDetailViewController.loadExercise(
                    exercise,
                    true );
        }
    }

    /**
     * Moves the exercise between learning boxes by score: a score close to 0 drops one box but
     * never below index 0, a score strictly between 0.0001 and 0.9999 keeps the box, and a score
     * close to 1 raises it. The starting box comes from the previous answer's exercise, or is box
     * 0 when there is no previous answer or no subgroup.
     */
    public void updateExerciseLearningBoxWithScore_answerTime_previousAnswer_newAnswer(
            float score, float answerTimeSecs, ILPAnswer previousAnswer, ILPAnswer newAnswer)
    {
        newAnswer.setScore( score );
        newAnswer.setAnswerTimeSecs( answerTimeSecs );
        // Only an exact 1 marks the answer correct, while the box decision below uses a tolerance.
        newAnswer.setCorrect( score == 1 );
        ILPExercise modifiedExercise = newAnswer.getQuestion().getExercise();
        int learningBoxIndex;

        ExerciseSubGroup modifiedExerciseSubGroup;

        if ( previousAnswer != null )
        {

            if ( previousAnswer.getQuestion().getExercise().getSubGroup() != null )
            {
                modifiedExerciseSubGroup = previousAnswer.getQuestion().getExercise().getSubGroup();
            }
            else
            {
                modifiedExerciseSubGroup = ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0;
            }
        }
        else
        {
            modifiedExerciseSubGroup = ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0;
        }
        learningBoxIndex = ILPQuizHelper.learningBoxIndexForExerciseSubGroup( modifiedExerciseSubGroup );
        // At the edges, a score of 0.0001 still counts as failed and 0.9999 as fully correct,
        // since both tolerance checks use less-or-equal.
        if ( Math.abs( score ) <= 0.0001 )
        {
            // move back one box
            learningBoxIndex = Math.max( 0, learningBoxIndex - 1 );
            ExerciseSubGroup exerciseSubGroup = ILPQuizHelper.exerciseSubGroupForLearningBoxIndex( learningBoxIndex );
            modifiedExercise.setSubGroup( exerciseSubGroup );
            logger.debug( String.format( Locale.ENGLISH,
                    "Moving exercise %s back to box: %d", modifiedExercise.getTitle(), learningBoxIndex ) );
        }
        else if ( score > 0.0001 && score < 0.9999 )
        {
            // remain at the same level
            modifiedExercise.setSubGroupCode( modifiedExerciseSubGroup.getCode() );
            logger.debug( String.format( Locale.ENGLISH,
                    "Exercise %s remaining at box: %d", modifiedExercise.getTitle(), learningBoxIndex ) );
        }
        else if ( Math.abs( score - 1 ) <= 0.0001 )
        {
            // level up
            learningBoxIndex++;
            // if the maximal number of learningBoxes is reached, we are done, remove the exercise from the quiz
            if ( learningBoxIndex <= 3 )
            {
                modifiedExercise.setSubGroup( ILPQuizHelper.exerciseSubGroupForLearningBoxIndex( learningBoxIndex ) );
                logger.debug( String.format( Locale.ENGLISH,
                        "Moving exercise %s forward to box: %d", modifiedExercise.getTitle(), learningBoxIndex ) );
            }
            else
            {
                // An exercise in box index 3 that is answered correctly reaches index 4. It is
                // then marked processed with the current time, its question is marked answered,
                // and its subgroup becomes done.
                boolean processed = true;
                modifiedExercise.setProcessed( processed );
                modifiedExercise.setProcessedDate( DateTime.now() );
                // mark the question as answered
                newAnswer.getQuestion().setAnswered( processed );
                // mark the exercise as done with the learning boxes
                modifiedExercise.setSubGroup( ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_DONE );
                logger.debug( String.format( "Exercise %s finished", modifiedExercise.getTitle() ) );
            }
        }
        else
        {
            // Scores outside 0 to 1 beyond the tolerance are only logged; the subgroup stays as it
            // was, though score, time and correctness have already been set on the new answer.
            logger.warn( String.format( Locale.ENGLISH,
                    "Invalid score for updateExerciseLearningBoxWithScore: %f", score ) );
        }
    }

    /**
     * Reschedules by an easiness factor. Quality q changes easiness by 0.1 - (5-q)(0.08 +
     * (5-q)0.02), so q 5 adds 0.1, q 4 adds 0, q 3 subtracts 0.14 and q 0 subtracts 0.8, with 1.3
     * as the floor. Missing previous values start at easiness 2.5 and one day.
     */
    public void updateExerciseSuperMemoWithScore_answerTime_previousAnswer_newAnswer(
            float score, float answerTimeSecs, ILPAnswer previousAnswer, ILPAnswer newAnswer)
    {
        int quality = this.superMemoQualityOfResponseForScore_answerTime( score, answerTimeSecs );
        float previousEasyness;
        if ( previousAnswer == null || previousAnswer.getEasyness() == null )
        {
            previousEasyness = 2.5f;
        }
        else
        {
            previousEasyness = previousAnswer.getEasyness();
        }
        float previousRepetitionInDays;
        if ( previousAnswer == null || previousAnswer.getRepetitionInDays() == null )
        {
            previousRepetitionInDays = 1;
        }
        else
        {
            previousRepetitionInDays = previousAnswer.getRepetitionInDays();
        }
        float newEasyness = previousEasyness + (0.1f - (5 - quality) * (0.08f + (5 - quality) * 0.02f));
        float newRepetitionInDays;
        if ( newEasyness < 1.3 )
        {
            newEasyness = 1.3f;
        }
        // The new interval multiplies the old interval by the previous easiness, not the new one:
        // a first answer of quality 4 gives 1 × 2.5 = 2.5 days. Any quality below 3 resets the
        // interval to one day.
        newRepetitionInDays = previousRepetitionInDays * previousEasyness;
        if ( quality < 3 )
        {
            newRepetitionInDays = 1;
        }
        newAnswer.setEasyness( newEasyness );
        newAnswer.setRepetitionInDays( newRepetitionInDays );
        newAnswer.setScore( score );
        newAnswer.setAnswerTimeSecs( answerTimeSecs );
        newAnswer.setCorrect( score == 1 );
        // To take in count the fraction of day we calculate in hours
        float durationInHours = 24 * newRepetitionInDays;
        // For example, 2.5 days become 60 hours, or 216,000,000 milliseconds, which are added to
        // the current time to form the due date.
        long durationInMillis = (long) (3600 * durationInHours * 1000);
        DateTime dateTime = new DateTime().withDurationAdded( durationInMillis, 1 );
        newAnswer.getQuestion().getExercise().setDueDate( dateTime );
        logger.debug( String.format( Locale.ENGLISH,
                "Updating exercise with score: %s, from easyness: %f to easyness: %f, from repetition: %f days to repetition: %f days, dueDate: %s, with quality: %d. Score: %f, answerTime: %fs",
                newAnswer.getQuestion().getExercise().getTitle(),
                previousEasyness,
                newEasyness,
                previousRepetitionInDays,
                newRepetitionInDays,
                newAnswer.getQuestion().getExercise().getDueDate(),
                quality,
                score,
                answerTimeSecs ) );
    }

    public void calculateSuperMemoAlgorithmus()
    {

    }

    /**
     * Maps score and time to a quality from 0 to 5 by exact comparison. A score of 1 gives 5 up to
     * 2 seconds, 4 up to 6 seconds and 3 beyond; 0.5 gives 2 under 5 seconds and 1 from 5 seconds
     * on; 0 gives 0. Any other score, such as 0.75, is logged and gets 3.
     */
    public int superMemoQualityOfResponseForScore_answerTime(float score, float answerTimeSecs)
    {
        int result;
        if ( score == 1 && answerTimeSecs <= 2 )// very fast
        {
            result = 5;
        }
        else if ( score == 1 && answerTimeSecs <= 6 )// up to 6 sec
        {
            result = 4;
        }
        else if ( score == 1 && answerTimeSecs > 6 )// more than 6 sec
        {
            result = 3;
        }
        else if ( score == 0.5 && answerTimeSecs < 5 )// one att. fast
        {
            result = 2;
        }
        else if ( score == 0.5 && answerTimeSecs >= 5 )// one att. longer
        {
            result = 1;
        }
        else if ( score == 0 )// no att.
        {
            result = 0;
        }
        else
        {
            logger.debug( String.format( Locale.ENGLISH, "Invalid values to determine quality. Score=%f, answerTime=%f", score, answerTimeSecs ) );
            result = 3;
        }

        return result;

    }

    public ILPIssueDef getMostLearnedIssue()
    {
        return null;
    }

    /**
     * @returns the exerciseSubGroup of the learning box that is currently
     * (soon) done
     */
    public ExerciseSubGroup getCurrentLearningBox()
    {
        return currentLearningBox;
    }

    /**
     * The value set here is read by exitQuiz in learning-box mode.
     */
    public void setCurrentLearningBox(ExerciseSubGroup currentLearningBox)
    {
        this.currentLearningBox = currentLearningBox;
    }

    /**
     * Returns the controller given to the constructor, typed as its abstract base class.
     */
    public ILPAbstractDetailViewController getExerciseDetailViewController()
    {
        return exerciseDetailViewController;
    }
}
