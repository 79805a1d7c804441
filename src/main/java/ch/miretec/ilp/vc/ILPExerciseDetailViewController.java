package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.ex.DataException;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.fo.NSURL;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.HTMLUtils;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.base.he.ViewHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseType;
import ch.miretec.ilp.book.mo.ILPExerciseAnswerRating;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPLink.LinkType;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPNote.NoteType;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.book.sh.ILPSharingManagerV2;
import ch.miretec.ilp.book.view.ILPWebViewNavigationHandler;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.exs.ILPAbstractExerciseStrategy;
import ch.miretec.ilp.vc.exs.ILPAbstractExerciseStrategy.ExerciseAnswerDisplayMode;
import ch.miretec.ilp.vc.img.ILPAbstractImageAnnotationStrategy;
import ch.miretec.ilp.vc.img.ILPImageAnnotationHelper;
import ch.miretec.ilp.vc.quiz.ILPQuizPortalHTMLBuilder;
import ch.miretec.ilp.view.ILPViewMediator;

import com.j256.ormlite.misc.TransactionManager;

import java.net.MalformedURLException;
import java.net.URI;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.ionesoft.JSONException;
import org.json.ionesoft.JSONObject;

public class ILPExerciseDetailViewController extends ILPAbstractDetailViewController {
   private static ILogger logger = ILPLogManager.getLogger(ILPExerciseDetailViewController.class);

   /**
    * The mediator is looked up in the registry on every call instead of being cached in a field,
    * so the registry's current instance is always the one used.
    */
   private ILPViewMediator viewMediator() {
      return ILPViewRegistry.instance().getViewMediator();
   }
   

   /**
    * The exercise whose page is shown. It is cleared to null when a load fails, and most store,
    * reload and lookup paths return early or return null while it is null.
    */
   private ILPExercise currentExercise;
   /**
    * Created anew on every load from the exercise type. Both rendering and reading answer text
    * back from the page go through it, and the bulk store path returns without writing while it is
    * still null.
    */
   private ILPAbstractExerciseStrategy exerciseStrategy;
   /**
    * Set from outside through setQuizInitializer. isInQuizMode treats a null value as "not in a
    * quiz", whatever the session flag says.
    */
   private ILPQuizInitializer quizInitializer;

   /**
    * The sharing transaction whose answers are displayed. handleShowExerciseAnswer sets it from a
    * showAnswer URL. In solution mode, loadExercise replaces it with the exercise's default
    * transaction when the new exercise has no answers under it.
    */
   private ILPSharingTransaction answerTransaction;
   /**
    * Cached singleton, used by the pk, topic and exercise-list lookups. Several other methods
    * fetch ILPCourseManager.instance() again locally, which gives the same object.
    */
   private ILPCourseManager courseManager = ILPCourseManager.instance();

   /**
    * Decides what the page shows: the user's answers, a corrected view or the solution. Every
    * store path returns without writing unless this is the user mode, so switching modes never
    * saves solution or correction markup as user answers.
    */
   private ExerciseAnswerDisplayMode answerDisplayMode = ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER;

   /**
    * Guards storeAllAnswersOfExercise against a second store starting while one is running. Store
    * requests arrive from several delayed runnables.
    */
   private boolean isStoring = false;

   /**
    * Only stores the exercise, the mode and the delegate. Nothing is rendered until loadExercise
    * or loadCurrentModel runs.
    */
   public void initializeViewController(UIWebViewSearchWeb webView, ILPExercise exercise, ExerciseAnswerDisplayMode displayMode,
         ILPAbstractDetailViewControllerDelegate detailViewControllerDelegate) {
      super.initializeViewController(webView, detailViewControllerDelegate);
      
      this.answerDisplayMode = displayMode;
      this.currentExercise = exercise;
   }

   /**
    * Public entry point. It never prunes existing user answers before loading.
    */
   public void loadExercise(ILPExercise exercise) {
      loadExercise(exercise, false);
   }
   
   /**
    * Loads an exercise in this order: null check, TOC lock, authorization, transaction fallback,
    * current exercise switch, toolbar configuration, optional pruning, render. Any exception
    * re-enables the TOC, because the page-finished callback that normally does so may never come.
    */
   void loadExercise(ILPExercise exercise, boolean deleteAnswers) {
      try {
         if (exercise == null) {
            logger.warn("Exercise is null");
            return;
         }
         
         // The TOC is disabled at the start of each load and re-enabled only when the page
         // finishes or the load fails. While it is disabled, a new request is dropped, not queued.
         if (isTocDisabled()) {
            return;
         }
         disableMasterToc();

         // When access is denied, the method returns before currentExercise is replaced, so the
         // exercise shown before stays current. Excerpt issues get a different info page from
         // other unauthorized issues.
         if (!ILPBookRegistry.instance().authorizationManager().canAccessExercise(exercise)) {
            if (exercise.getIssue().isExcerpt()) {
               showNotAuthorizedInfo("ILPView.excerpt.text.url");
            } else {
               showNotAuthorizedInfo("ILPView.unauthorized.text.url");
            }
            return;
         }
   
         // restore other mode then solution, if other transaction mode
         if (answerDisplayMode==ExerciseAnswerDisplayMode.EXERCISE_ANSWER_SOLUTION && ! exercise.getTransactionWithAnswersForExercise().contains(this.answerTransaction)) {
            answerTransaction = exercise.getDefaultTransaction();
         }
   
         // Must be assigned before pruning, because deleteUserAnswerWithQuestionReference works on
         // currentExercise and not on the argument.
         this.currentExercise = exercise;
   
         configureAdditionalViewController();
   
         // prune answers before loading
         if (deleteAnswers == true) {
            // An empty reference takes the blank branch of deleteUserAnswerWithQuestionReference,
            // which soft-deletes every user answer of the exercise, not just one question.
            deleteUserAnswerWithQuestionReference("");
         }
         
         basicLoadCurrentExercise();
      } catch (Exception e) {
         logger.error("Could not load exercise: " + exercise, e);
         enableMasterToc(); //reenable on error
      }
   }

   /**
    * This wrapper and the five below forward to the exercise management strategy, which
    * getManagementStrategy creates on first use. Reads of answers therefore go through the same
    * strategy object that later persists them.
    */
   public ILPAnswer fetchAnswerWithType_question(AnswerType type, ILPQuestion question) throws PersistenceException {
      return getManagementStrategy().fetchAnswerWithType_question(type, question);
   }

   public List<ILPAnswer> fetchAnswersWithType_question(AnswerType type, AbstractCoreDataModel question) throws PersistenceException {
      return getManagementStrategy().fetchAnswersWithType_question(type, question);
   }
   
   public List<ILPAnswer> fetchAnswersWithType_question_deleted(AnswerType type, ILPQuestion question, boolean deleted) throws PersistenceException {
      return getManagementStrategy().fetchAnswersWithType_question_deleted(type, question, deleted);
   }

   public ILPAnswer fetchAnswerWithType_number_question(AnswerType type, Integer number, ILPQuestion question) throws PersistenceException {
      return getManagementStrategy().fetchAnswerWithType_number_question(type, number, question);
   }

   /**
    * Unlike the plain fetch variants, the fetchOrCreate variants return a new answer when none
    * exists, so callers can write text without a null check.
    */
   public ILPAnswer fetchOrCreateAnswerWithType_question(AnswerType type, ILPQuestion question) throws PersistenceException {
      return getManagementStrategy().fetchOrCreateAnswerWithType_question(type, question);
   }

   public ILPAnswer fetchOrCreateAnswerWithType_number_question(AnswerType type, Integer number, ILPQuestion question) throws PersistenceException {
      return getManagementStrategy().fetchOrCreateAnswerWithType_number_question(type, number, question);
   }
   
   /**
    * The decision depends on the current issue, which is null while no exercise is loaded.
    */
   public boolean shouldShowCopySolutionButton() {
      return getManagementStrategy().showCopySolutionButton(currentIssue());
   }
   
   public boolean showSharingButton() {
      return getManagementStrategy().showSharingButton();
   }

   /**
    * The base class's reload hook. For exercises it re-renders the current exercise with the
    * current display mode and transaction.
    */
   @Override
   protected void loadCurrentModel() {
      reloadCurrentExercise();
   }

   private void reloadCurrentExercise() {
      basicLoadCurrentExercise();
   }

   /**
    * Each call builds a new strategy, so changes to the display mode or exercise type made since
    * the last load take effect. The bookmark item is configured afterwards on success and on
    * failure, so it reflects whatever exercise is current afterwards, possibly none.
    */
   private void basicLoadCurrentExercise() {
      if (this.currentExercise == null) {
         return;
      }
      logger.info("Loading exercise: " + this.currentExercise.getIssue().getIssueId() + ", " + this.currentExercise.getExerciseId() + ", " + this.currentExercise.getReference() + ": "
            + this.currentExercise.getTitle());

      try {
         delegate.willStartLoadingPage();

         // Replaces any earlier strategy. Answers still unsaved in the old page must be stored
         // before this call, which is why the command handlers store first and reload after.
         exerciseStrategy = ILPAbstractExerciseStrategy.createExerciseStrategy_withWebView_exerciseDetailViewController(this.currentExercise.getExerciseType(), getWebView(), this);
         exerciseStrategy.setExternalWindow(isExternalWindowOpen());
         exerciseStrategy.loadExercise_answerDisplayMode(this.currentExercise, answerDisplayMode);
         getAdditionalViewController().createToolbar(this.currentExercise.getIssue(), isFixedLayout());
      } catch (Exception e) {
         logger.warn("Could not load exercise: " + (currentExercise != null ? currentExercise.getExerciseId() : null), e);
         ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.exercise.load.error");
         enableMasterToc(); //reenable on error
         // Clearing the exercise after a failed load makes later store and reload calls return
         // early, so they do not act on a page that never rendered.
         this.currentExercise = null;
      }

      delegate.configureBookmarkToolItem();
   }

   /**
    * Returns an empty list when no exercise is loaded or when the fetch throws; the error is only
    * logged.
    */
   public List<ILPAnswer> correctAnswers() {
      List<ILPAnswer> result = new ArrayList<>();
      try {
         if (this.currentExercise != null) {
         result = ILPCourseManager.instance().fetchAnswersWithType_exercise(AnswerType.ANSWER_TYPE_CORRECT, this.currentExercise);
         }
      } catch (Exception e) {
         logger.error("Could not get correctAnswers for exerciseId: "+
               (currentExercise != null ? currentExercise.getExerciseId() : "null")+". "+e.getMessage());
      }
      return result;
   }

   /*
    * Answers
    */
   private ILPAnswer fetchAnswerWithType_questionReference(AnswerType answerType, String questionReference) throws PersistenceException {
      return fetchAnswerWithType_questionReference(answerType, questionReference, this.currentExercise);
   }

   /**
    * Resolves the reference to a question of the given exercise and reads the answer through the
    * management strategy. Returns null when the reference matches no question.
    */
   private ILPAnswer fetchAnswerWithType_questionReference(AnswerType answerType, String questionReference, ILPExercise exercise) throws PersistenceException {
      ILPAnswer result = null;
      ILPCourseManager courseManager = ILPCourseManager.instance();

      ILPQuestion question = courseManager.fetchQuestionWithReference_exercise(questionReference, exercise);
      if (question != null) {
         result = fetchAnswerWithType_question(answerType, question);
      }
      return result;
   }

   private ILPAnswer fetchOrCreateAnswerWithType_questionReference(AnswerType answerType, String questionReference) throws PersistenceException {
      return fetchOrCreateAnswerWithType_questionReference(answerType, questionReference, this.currentExercise);
   }
   
   /**
    * Unlike the fetch variant above, this one creates the missing answer through the course
    * manager directly and does not go through the management strategy.
    */
   private ILPAnswer fetchOrCreateAnswerWithType_questionReference(AnswerType answerType, String questionReference, ILPExercise exercise) throws PersistenceException {
      ILPAnswer result = null;
      ILPCourseManager courseManager = ILPCourseManager.instance();

      ILPQuestion question = courseManager.fetchQuestionWithReference_exercise(questionReference, exercise);
      if (question != null) {
         result = courseManager.fetchOrCreateAnswerWithType_question(answerType, question);
      }
      return result;
   }

   
   /**
    * Reads one question's answer text from the page and hands it to the strategy, which turns it
    * into answer objects that the management strategy persists. Missing text ends quietly when
    * storeEmptyAnswer is true and throws DataException otherwise, which the bulk caller counts as
    * a store error. Errors while updating answers are caught here and only shown as a warning, so
    * they do not mark the bulk store as failed.
    */
   private void storeAnswersOfQuestion(ILPQuestion question, ILPExerciseAnswerRating exerciseRating, float quizScore, boolean storeEmptyAnswer) throws DataException {
      if (answerDisplayMode != ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER) { // avoid stale user answers from
                                                                              // incomplete editor
         return;
      }

      // no user, no save
      if (isSilentModus()) {
         return;
      }

      // Covers a call that arrives before any load has built a strategy, for example from the
      // fullscreen editor path.
      if (exerciseStrategy == null) {
         exerciseStrategy = ILPAbstractExerciseStrategy.createExerciseStrategy_withWebView_exerciseDetailViewController(this.currentExercise.getExerciseType(), getWebView(), this);
      }

      // A null question stands for the exercise's first question.
      if (question == null) {
         question = currentExercise.getFirstQuestion();
      } 
      String answerText = exerciseStrategy.retrieveAnswerTextForQuestionReference(question);
      if (answerText == null) {
         if (storeEmptyAnswer) {
            logger.warn("Empty answer on exercise: " + question.getExercise());
            return;
         }
         // AnswerText not yet available
         throw new DataException("Could not get answerText of question: " + question);
      }
      
      // Text that reduces to the literal word undefined is skipped. For example "<p> undefined
      // </p>" becomes "undefined" after HTML stripping and trimming, and nothing is stored.
      if (!StringHelper.trim(HTMLUtils.stringByConvertingHTMLToPlainText(answerText)).equals("undefined")) {
    	  try {
    		  List<ILPAnswer> answers = exerciseStrategy.updateAnswersWithAnswerText_question_rating_selfEvaluation(
    				  answerText, question, exerciseRating, quizScore);
              // A null or empty list from the strategy means there is nothing to persist for this
              // question.
              if (answers != null && ! answers.isEmpty() && answers.size() > 0) {
                 getManagementStrategy().persistAnswersOfQuestion(question, answers, this.currentExercise);
              } 
        } catch (Exception e) {
           Helper.logActionText_withException("Could not update answers of exercise: "+currentExercise.getExerciseId(), e);
           ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.answer.store.error", currentExercise.getExerciseId());
        }
      }
   }

   public void storeCurrentExercise(boolean storeEmptyAnswer) {
      storeAllAnswersOfExercise(this.currentExercise, storeEmptyAnswer);
   }

   /**
    * When the web view is hidden, storeEmptyAnswer is forced to true, so missing answer text is
    * logged instead of throwing. Video positions are stored before the answers. The finally block
    * clears isStoring on every path, so an exception cannot block storing for good.
    */
   public void storeAllAnswersOfExercise(ILPExercise exerciseToStore, boolean storeEmptyAnswer) {
      if (exerciseToStore == null) {
         return;
      }
      
      if(storeEmptyAnswer == false && getWebView().isVisible() == false) {
    	  storeEmptyAnswer = true;
      }

      try {
         if (!isStoring) {
            isStoring = true;
            storeCurrentVideoPositions();
            basicStoreAllAnswersOfExercise(exerciseToStore, storeEmptyAnswer);
         } else {
            logger.info("Skipped storing of exercise: " + exerciseToStore);
         }
      } catch (Exception e) {
         logger.error("Could not store current exercise: " + exerciseToStore, e);
      } finally {
         isStoring = false;
      }
   }

   /**
    * Stores every question, then rates the exercise only if no question failed. With
    * auto-evaluation the strategy rates it. Otherwise a self-evaluation of at least zero is used.
    * Outside quiz mode the rating stays at -1, and the method returns without touching the rating.
    * Rating failures show a warning, while the answers already written stay stored.
    */
   private void basicStoreAllAnswersOfExercise(ILPExercise exerciseToStore, boolean storeEmptyAnswer) {
      if (answerDisplayMode != ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER) { // avoid stale user answers from
                                                                              // incomplete editor
         return;
      }

      if (exerciseStrategy == null) {
         return;
      }
      
      // A single rating object, built from the exercise's rating type, is passed to every question
      // update and then to rateExercise.
      ILPExerciseAnswerRating exerciseRating = new ILPExerciseAnswerRating(exerciseToStore.getRatingType());
      try {
         // -1 marks "no self-evaluation". Only quiz mode replaces it with the value read from the
         // page.
         float rating = -1;
         if(isInQuizMode()) {
            rating = exerciseStrategy.retrieveSelfEvaluation();
         }
         
         boolean hasStoreErrors = false;
         boolean anyAnswerGiven = false;
         
         for (ILPQuestion question : exerciseToStore.getQuestions()) {
            try {
               storeAnswersOfQuestion(question, exerciseRating, rating, storeEmptyAnswer);
               // isAnswered is read after that question's store, so it reflects the state after
               // the answers were updated.
               if(question.isAnswered()) {
                  anyAnswerGiven = true;
               }
            } catch (Exception e) {
               logger.error("Could not store answers for question: " + question.getNumber() + ", reason: " + e.getMessage());
               hasStoreErrors = true;
            }
         }
         if (!hasStoreErrors) {
            
            // Receives whether at least one question ended up answered.
            getManagementStrategy().storeResultAsJSONInScenarioMode(anyAnswerGiven);

            if (exerciseStrategy != null) {
               if(exerciseStrategy.isAutoEvaluating()) { //determine rating
                  exerciseStrategy.rateExercise(exerciseToStore, exerciseRating);
               } else if (!(rating >= -0.0001)) {
                  return;
               } else {
                  exerciseToStore.setRating(rating);
               }
               processQuizStatistics(exerciseToStore.getRating());
               try {
                  getManagementStrategy().updateExerciseRating(exerciseToStore);
               } catch (Exception e) {
                  logger.error("Could not update rating of exercise: " + exerciseToStore + ", reason: ", e);
                  ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.answer.store.error", exerciseToStore.getExerciseId());
               }

               logger.info("Stored answers of exercise: " + exerciseToStore);
            }
         } else {
            logger.warn("Exercise not stored due to storeError: " + exerciseToStore);
            ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.answer.store.error", exerciseToStore.getExerciseId());
         }
      } catch (Exception e) {
         logger.error("Could not store answers of questions, reason: ", e);
         // Of the errors that reach this outer catch, only SQLite busy errors are shown to the
         // user; all others are just logged.
         if(e.toString().contains("[SQLITE_BUSY]")) {
            ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.answer.store.error", exerciseToStore.getExerciseId());
         }
      }
   }

   /**
    * Reads the rating type from an issue property and falls back to the default type's enum name.
    * The exercise's own rating type, used when storing, is not consulted.
    */
   private String getRatingType(ILPExercise exercise) {
      String ratingType = exercise.getIssue().propertyStringWithName_defaultValue("exerciseRatingType", ILPExerciseAnswerRating.ExerciseRatingType.kExerciseRatingTypeDefault.name());
      return ratingType;
   }

   /**
    * Outside quiz mode this does nothing. In quiz mode a score of at least -0.0001 is passed to
    * the quiz initializer, for example 0.5. Null or lower values such as -1 are logged and
    * dropped.
    */
   private void processQuizStatistics(Float score) {
      if (isInQuizMode()) {
         if (score != null && score >= -0.0001f) {
            getQuizInitializer().setRatingForCurrentExercise(score.floatValue());
         } else {
            logger.error("Invalid score received, did not set rating for current exercise.");
            return;
         }
      }
   }

   /**
    * Both conditions are required: an initializer must be set and the session flag must be true,
    * which defaults to false.
    */
   protected boolean isInQuizMode() {
      return getQuizInitializer() != null && getSessionContext().booleanForKey("session.quiz.mode", Boolean.valueOf(false));
   }

   /**
    * Blank reference: all user answers of the exercise, with the exercise marked unprocessed as of
    * now. Otherwise: the single user answer of that question, if any. Answers are soft-deleted
    * (flag set, text nulled, timestamp, question unanswered), while their links are deleted for
    * good. Exercises with fewer than two questions also lose their progress state. Persistence
    * errors on single rows are logged and the loop continues.
    */
   public void deleteUserAnswerWithQuestionReference(String questionReference) {
      
      try {
         List<ILPAnswer> answers = new ArrayList<ILPAnswer>();
         if (StringUtils.isBlank(questionReference)) {
            answers = ILPCourseManager.instance().fetchAnswersWithType_exercise(AnswerType.ANSWER_TYPE_USER, currentExercise);
            this.currentExercise.setProcessed(false);            
            this.currentExercise.setProcessedDate(DateTime.now());
            ILPPersistenceManager.instance().getExerciseDao().update(this.currentExercise);
         } else {
            ILPAnswer answer = fetchAnswerWithType_questionReference(AnswerType.ANSWER_TYPE_USER, questionReference);
            if (answer != null) {
               answers.add(answer);
            }
         }
         // The answer row stays in the database and is only flagged and emptied. Each question is
         // written separately after its answer.
         for (ILPAnswer answerToDelete : answers) {
            answerToDelete.setAnswerDeleted(true);
            answerToDelete.setText(null); //delete text
            answerToDelete.setLastUpdate(new Date());
            answerToDelete.getQuestion().setAnswered(false);
            try {
               ILPPersistenceManager.instance().getAnswerDao().update(answerToDelete);
               ILPPersistenceManager.instance().getQuestionDao().update(answerToDelete.getQuestion());
            } catch (SQLException e) {
               logger.error("Could not store deleted answer: " + answerToDelete, e);
            }
         }

         // remove links
         for (ILPAnswer a : answers) {
            // Links are deleted only after every answer has been updated, in a second pass over
            // the same list.
            for (ILPLink link : a.getLinks()) {
               try {
                  ILPPersistenceManager.instance().getLinkDao().delete(link);
               } catch (SQLException e) {
                  logger.error("Could not delete link of answer with number: " + a.getNumber(), e);
               }
            }
         }
         
         // For a single-question exercise the whole progress is cleared, including the processed
         // date that the blank branch has just set to now. For example, resetting the only
         // question leaves rating, last access and processed date all null.
         if(this.currentExercise.getQuestions().size() < 2) {
            this.currentExercise.setProcessed(false);            
            this.currentExercise.setProcessedDate((DateTime)null);
            this.currentExercise.setLastAccess((DateTime)null);
            this.currentExercise.setRating(null);
            try {
               ILPPersistenceManager.instance().getExerciseDao().update(this.currentExercise);
            } catch (SQLException e) {
               logger.error("Could not prune answers of exercise with id: " + this.currentExercise.getExerciseId(), e);
            }
         }

		try {
			// Touching the issue runs even when nothing was deleted. A failure here is logged
			// separately and does not stop the method.
			ILPCourseManager.instance().touchIssue(currentIssue());
		} catch (PersistenceException e) {
			logger.error("Could not touch issue " + currentIssue(), e);
		}
      } catch (Exception e) {
         Helper.logActionText_withException("Could not delete answer with questionReference: " + questionReference, e);
      }
   }
   
   /**
    * The page triggers native actions by navigating to pseudo URLs, and returning false cancels
    * the navigation after the action has been started. Checks run in this order: blank pages, mail
    * links, external links, the additional view controller, then the command prefixes. Matching
    * uses the pruned URL, while some branches parse the full href. Commands that fall through
    * without returning reach the generic navigation handler at the end.
    */
   @Override
   public boolean webView_shouldStartLoadWithRequest_navigationType(UIWebView webView, NSURLRequest request, WebHelper.UIWebViewNavigationType navigationType) {
      String hrefString = request.getUrl().toExternalForm();
      String urlString = ILPBaseTypes.pruneURLString(hrefString);
      
      // Navigation to a blank page is always suppressed.
      if(hrefString.startsWith("about:blank")) {
         return false;
      }
      
      if (hrefString.startsWith("mailto:")) {
         handleMailToUrl(urlString);
         return false; // never propagate further
      }
      // If opening the URL externally fails, true is returned so the web view loads the URL
      // itself.
      if(shouldOpenExternally(hrefString)) {
         try {
            ILPBaseRegistry.instance().getResourceHelper().openURIExternally(new URI(hrefString));
            return false;
         } catch (Exception e) {
            logger.error("Could not open url in default browser: "+urlString);
            return true;
         }
      }
      
      // escalate to AdditionalViewController
      if (getAdditionalViewController().handleRequest_inWebView_navigationType_withDetailViewController(request, webView, navigationType, this)) {
         return false;
      }
      
      // Stores only when the management strategy allows it on focus loss. storeEmptyAnswer is true
      // here, so a page without answer text only logs a warning.
      if (urlString.startsWith("http://storeCurrentExerciseOnFocusOut")) {
            ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
               @Override
               public void run() {
                  if (getManagementStrategy().storeExerciseOnFocusOut() == true) {
                     storeCurrentExercise(true);
                  }
               }
            }, 200);
         return false;
      } else if (urlString.startsWith("http://resetEditor")) {
         // The question reference is the text after /resetEditor/, and may be empty to reset all
         // answers. After confirmation the exercise is stored first, so edits to other questions
         // survive the reload. Then the reset answers are deleted, and the page is rebuilt from
         // the database.
         final String questionReference = StringHelper.extractString_after(urlString, "/resetEditor/");
         ILPBaseRegistry.instance().getViewHelper().askCodeWithResultCallback("message.exercise.reset.confirm", new ViewHelper.OnResultCallback() {
            @Override
            public void onYes() {
               if (ILPSettingsHelper.instance().isChromium() || SystemHelper.isAndroidSystem()) { // delay for initial touch
                  ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
                     @Override
                     public void run() {
                        storeAllAnswersOfExercise(currentExercise, false);
                        deleteUserAnswerWithQuestionReference(questionReference);
                        reloadCurrentExercise();
                     }
                  }, 200);
               } else {
                  storeAllAnswersOfExercise(currentExercise, false);
                  deleteUserAnswerWithQuestionReference(questionReference);
                  reloadCurrentExercise();
               }
            }

            @Override
            public void onNo() {
            }

            @Override
            public void onCancel() {
            }
         });
         return false;
      } else if (urlString.startsWith("http://copySolution")) {
         // Save editor before switching
         final String questionReference = StringHelper.lastPathComponent(urlString);
         ILPBaseRegistry.instance().getViewHelper().askCodeWithResultCallback("message.exercise.override.confirm", new ViewHelper.OnResultCallback() {
            @Override
            public void onYes() {
               if (ILPSettingsHelper.instance().isChromium() || SystemHelper.isAndroidSystem()) { // delay for initial touch
                  ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
                     @Override
                     public void run() {
                        storeCurrentExercise(false);
                        if(copySolution(questionReference, currentExercise)) {
                           ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.solution.copied");
                        }
                        reloadCurrentExercise();
                     }
                  }, 200);
               } else { // nodelay
                  storeCurrentExercise(false);
                  copySolution(questionReference, currentExercise);
                  reloadCurrentExercise();
               }
            }

            @Override
            public void onNo() {
            }

            @Override
            public void onCancel() {
            }
         });
         return false;
      } else if (urlString.startsWith("http://fullscreenImage")) {
         final String questionReference = StringHelper.lastPathComponent(urlString);
         fullscreenImageWithQuestionReference(questionReference);
         return false;
      } else if (urlString.startsWith("http://fullscreenEditor")) {
         // The question is resolved right away. The delayed runnable then stores that question
         // with a fresh bonus rating object and a score of -1 before the fullscreen editor opens,
         // so the editor starts from the saved text. Missing answer text throws here because
         // storeEmptyAnswer is false; the runnable logs it and still opens the editor.
         final String questionReference = StringHelper.lastPathComponent(urlString);
         try{
            final ILPQuestion question = ILPCourseManager.instance().fetchQuestionWithReference_exercise(questionReference, currentExercise);
            ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
               @Override
               public void run() {
                  
                  final ILPExerciseAnswerRating exerciseRating = new ILPExerciseAnswerRating(ILPExerciseAnswerRating.ExerciseRatingType.ExerciseRatingTypeBonus);
                  try {
                     storeAnswersOfQuestion(question, exerciseRating, -1, false);
                  } catch (Exception e1) {
                     logger.error("Could not store question: "+questionReference, e1);
                  }
                  
                  try {
                     fullscreenEditorWithQuestionReference(questionReference);
                  } catch (PersistenceException e) {
                     logger.error("Could not open question: "+questionReference+" in fullscreen", e);
                  }
               }
            }, 200);
         }catch (Exception e) {
            logger.error("Could not handle url: "+hrefString, e);
         }
         return false;
      } else if (urlString.startsWith("http://storeEditableField")) {
         // Everything after the prefix is passed on as the JSON payload. Parse errors are logged
         // and the navigation is still cancelled.
         String json = StringHelper.extractStringFrom_after(urlString, "http://storeEditableField/");
         try {
            storeSingleEditableField(json);
         } catch (Exception e) {
            logger.error("Could not store single editable field, json: "+json, e);
         }
         return false; // stop, done
      } else if (urlString.startsWith("http://pickEmbeddedPicture")) {
         final String questionReference = StringHelper.lastPathComponent(urlString);
         // Runs on the UI thread without the 200 ms delay used for pickPicture.
         ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
            @Override
            public void run() {
               pickEmbeddedPictureWithQuestionReference(questionReference);
            }
         });
         return false;
      } else if (urlString.startsWith("http://pickPicture")) {
         final String questionReference = StringHelper.lastPathComponent(urlString);
         if (ILPSettingsHelper.instance().isChromium() || SystemHelper.isAndroidSystem()) { // delay for initial touch
            ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
               @Override
               public void run() {
                  pickPictureWithQuestionReference(questionReference);
               }
            }, 200);
         } else { // nodelay
            pickPictureWithQuestionReference(questionReference);
         }
         return false;
      } else if (urlString.startsWith("http://takePicture")) {
         final String questionReference = StringHelper.lastPathComponent(urlString);
         ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
            @Override
            public void run() {
               takePictureWithQuestionReference(questionReference);
            }
         }, 200);
         return false;
      } else if (urlString.startsWith("http://printExercise")) {
         String questionReference = StringHelper.extractStringFrom_after_until(urlString, "http://printExercise/", "/");
         String popUpXString = StringHelper.extractStringFrom_after_until(urlString, "/x/", "/");
         int popupX = (int) Float.parseFloat(popUpXString);
         String popUpYString = StringHelper.extractStringFrom_after_until(urlString, "/y/", "/");
         int popupY = (int) Float.parseFloat(popUpYString);
         printExerciseWithQuestionReference_popupPoint(questionReference, popupX, popupY);
         return false;
      } else if (urlString.startsWith("http://copyBackgroundToClipboard")) {
         String questionReference = StringHelper.extractStringFrom_after_until(urlString, "http://copyBackgroundToClipboard/", "/");
         // The image is null when the answer or resource lookup failed, and copyImageAction
         // receives it as is.
         UIImage image = extractImageFromQuestionReference(questionReference);
         copyImageAction(image);
         return false;
      } else if (urlString.startsWith("http://showResourceFromLink")) {
         // The link's managed-object URL lies between the prefix and the query string. The query
         // parameters are passed on with an added percent-encoded imagePath taken from the link
         // URL. The exercise is stored before the resource view opens.
         String linkUrlString = StringHelper.extractStringFrom_after_until(urlString, "http://showResourceFromLink/", "?");
         Map targetURLParameters = StringHelper.extractURLParametersFromURL(urlString);
         final ILPLink link = (ILPLink) ILPPersistenceManager.instance().managedObjectFromUrlString(linkUrlString);
         targetURLParameters.put("imagePath", StringHelper.encodeToPercentEscapeString(ILPImageAnnotationHelper.extractGeneralImagePath(link.getUrl())));
         if (ILPSettingsHelper.instance().isChromium() || SystemHelper.isAndroidSystem()) { // delay for initial touch
            ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
               @Override
               public void run() {
                  storeAllAnswersOfExercise(currentExercise, false);
                  ILPViewRegistry.instance().getViewMediator().showResourceFromLink(link, targetURLParameters, getWebView());
               }
            }, 200);
         } else {
            storeAllAnswersOfExercise(currentExercise, false);
            ILPViewRegistry.instance().getViewMediator().showResourceFromLink(link, targetURLParameters, getWebView());
         }
         return false;
      } else if (urlString.startsWith("http://deleteLink")) {
         final String linkUrlString = StringHelper.extractStringFrom_after_until(urlString, "http://deleteLink/", "?");
         Map targetURLParameters = StringHelper.extractURLParametersFromURL(urlString);
         try {
            final ILPLink link = (ILPLink) ILPPersistenceManager.instance().managedObjectFromUrlString(linkUrlString);
            String linkUrl = link.getUrl();
            if (linkUrl.startsWith("userData://") && ILPCourseManager.instance().fetchLinksOnUserTopicsWithURL_inIssue(linkUrl, currentIssue()).size()==1) { //last link to cloud image: delete
               deleteCloudLink(linkUrl);
            }
            ILPPersistenceManager.instance().getLinkDao().delete(link);
            String annotationKey = (String) targetURLParameters.get("deleteAnnotation");
            if (!StringHelper.isEmpty(annotationKey)) {
               ILPNote note = ILPCourseManager.instance().fetchNoteWithKey(annotationKey);
               if (note != null) {
                  note.setText("");
                  ILPCourseManager.instance().makeNoteDeleted(note);
               }
            }
         } catch (Exception e) {
            logger.error("Could not query link with urlString: " + linkUrlString, e);
         }
         return false;
      } else if (urlString.startsWith("http://cards")) {
         // The cards commands are loaded, startNow, cancelStart and closeQuiz. Any other command
         // is not handled here and falls through to the generic navigation handler at the end.
         String command = StringHelper.extractCommandFromUrl_after(urlString, "http://cards/");
         if (command.equals("loaded")) {
            return false;
         } else if (command.equals("startNow")) {
            ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
               @Override
               public void run() {
                  quizInitializer.launchQuiz();
               }
            }, 200);
            return false;
         } else if (command.equals("cancelStart")) {
            Map<String, Object> detailsMap = new HashMap<String, Object>();
            detailsMap.put("detailViewController", this);
            ILPViewRegistry.instance().getViewMediator().postEvent("quizCancelStart", detailsMap);
            return false;
         } else if (command.equals("closeQuiz")) {
            viewMediator().runInUIThread_afterDelay(new Runnable() {
               @Override
               public void run() {
                  delegate.close();
               }
            }, 200);
               return false;
            }
      } else if (urlString.startsWith("http://quiz")) {
         // showCorrection and showSolution store while the mode is still the user mode, because
         // once the mode changes every store path returns without writing. Unknown quiz commands
         // are logged and cancelled.
         String command = StringHelper.extractCommandFromUrl_after(urlString, "http://quiz/");
         if (command.equals("showCurrentStatistics")) {
            injectCurrentQuizStatistics();
            return false;
         } else if (command.equals("showCorrection")) {
            ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
               @Override
               public void run() {
                  storeAllAnswersOfExercise(currentExercise, false);
                  answerDisplayMode = ExerciseAnswerDisplayMode.EXERCISE_ANSWER_CORRECTED;
                  reloadCurrentExercise();
               }
            }, 200);
            return false;
         } else if (command.equals("showSolution")) {
            ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
               @Override
               public void run() {
                  storeAllAnswersOfExercise(currentExercise, false);
                  answerDisplayMode = ExerciseAnswerDisplayMode.EXERCISE_ANSWER_SOLUTION;
                  reloadCurrentExercise();
               }
            }, 200);
            return false;
         } else if (command.equals("showUserAnswer")) {
            ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
               @Override
               public void run() {
                  // No store here. In corrected or solution mode a store would return without
                  // writing anyway.
                  answerDisplayMode = ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER;
                  reloadCurrentExercise();
               }
            }, 200);
            return false;
         } else if(command.equals("navigateToNext")) {
            ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
               @Override
               public void run() {
                  storeAllAnswersOfExercise(currentExercise, false);
                  if(quizInitializer != null) {
                     // The mode is reset before continuing, so the next quiz exercise opens with
                     // editable user answers.
                     answerDisplayMode = ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER;
                     quizInitializer.continueQuiz();
                  } else {
                     logger.error("No quizInitializer initiated, can not continue quiz.");
                  }
               }
            }, 200);
            return false;
         } else if(command.equals("exitQuiz")) {
            ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
               @Override
               public void run() {
                  storeAllAnswersOfExercise(currentExercise, false);
                  quizInitializer.exitQuiz();
               }
            }, 200);
            return false;
         } else {
            logger.warn("No implementation for quiz command: "+command);
            return false;
         }
      } else if (urlString.startsWith("http://library")) {
         String libraryUrlString = hrefString.replace("http://localhost/library", SystemHelper.libraryDirectory());
         try {
            getWebView().loadRequest(NSURLRequest.requestWithURL(NSURL.fileURLWithPath(libraryUrlString)));
         } catch (MalformedURLException e) {
            logger.error("Could not load local library url: " + hrefString, e);
         }
         return false;
      } else if (urlString.startsWith("http://topic/")) {
         // always store current model
         int helperValue = !ILPSettingsHelper.instance().isChromium() && !SystemHelper.isAndroidSystem() ? 0 : 200;
         ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
            @Override
            public void run() {
               storeCurrentExercise(false);
               String topicUrlString = StringHelper.extractStringFrom_after(urlString, "http://topic/");
               try {
                  ILPTopic topic = (ILPTopic) ILPPersistenceManager.instance().managedObjectFromUrlString(topicUrlString);
                  if (topic != null) {
                     ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopic(topic, null, 0, null, null);
                  }
               } catch (Exception e) {
                  logger.error("Could not query topic with urlString: " + topicUrlString, e);
               }
            }
         }, helperValue);
         return false;
      } else if (urlString.startsWith("http://exercise")) {
         // Parses URLs like .../exercises/group/<g>/exerciseReferences/<refs>/, where a missing
         // group segment falls back to the type segment. Only a single percent-decoded reference
         // navigates. Several references, a blank list or an unknown exercise fall through to the
         // generic navigation handler at the end.
         String noDomainUrlString = StringHelper.extractTrailingString_after(hrefString, "exercises/");
         String exerciseGroupString = StringHelper.extractStringFrom_after_until(noDomainUrlString, "group/", "/");
         ExerciseGroup exerciseGroup = ExerciseGroup.get(exerciseGroupString.length() == 0 ? StringHelper.extractStringFrom_after_until(noDomainUrlString, "type/", "/") : exerciseGroupString);
         String exerciseReferenceList = StringHelper.decodeFromPercentEscapeString(StringHelper.extractStringFrom_after_until(noDomainUrlString, "exerciseReferences/", "/"));
         if (StringUtils.isNotBlank(exerciseReferenceList)) {
            String[] exerciseReferenceArray = exerciseReferenceList.split(",");
            if (exerciseReferenceArray.length == 1) {
               final String exerciseReference = exerciseReferenceArray[0];

               try {
                  final ILPExercise exercise = ILPCourseManager.instance().fetchExerciseWithReference_issue_exerciseGroup(exerciseReference.trim(), currentIssue(), exerciseGroup);
                  if (exercise != null) {
                     int helperValue = !ILPSettingsHelper.instance().isChromium() && !SystemHelper.isAndroidSystem() ? 0 : 200;
                     ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
                        @Override
                        public void run() {
                        	// Only selects the exercise in the TOC.
                        	loadExerciseAndSynchToc(exercise);
                        }
                     }, helperValue);
                     return false;
                  }
               } catch (PersistenceException e) {
                  logger.error("Could not get exercise with reference: " + exerciseReference, e);
                  return false;
               }
            }
         }

      } else if (urlString.startsWith("http://asset") || urlString.startsWith("http://course")) {
         ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
            @Override
            public void run() {
               // On Android the exercise is not stored before the navigation handler takes over.
               // The handler receives the original request together with the current exercise's
               // issue.
               if (!SystemHelper.isAndroidSystem()) {
                  storeCurrentExercise(false);
               }
               ILPViewRegistry.instance().getViewControllerFactory()
                     .navigationHandlerWithDelegate(ILPExerciseDetailViewController.this)
                     .webView_shouldStartLoadWithRequest_navigationType_currentIssue(getWebView(), request, navigationType, currentExercise.getIssue());
            }
         }, 200);
         return false;
      } else if (urlString.startsWith("http://showAnswer")) {
         handleShowExerciseAnswer(hrefString);
         return false;
      } else if (urlString.startsWith("http://shareExerciseAnswer")) {
        ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
           @Override
           public void run() {
              storeAllAnswersOfExercise(currentExercise, false);
              ILPSharingManagerV2.instance().prepareAnswersSharingsForExercises(Arrays.asList(new ILPExercise[] { currentExercise }));
           }
        }, 200);
         return false;
      } else if (urlString.startsWith("http://toggleAnswerDisplayMode")) {
          // Only solution, correction and hint are valid commands. Each is forwarded to the view
          // delegate, which must implement ExerciseDetailViewControllerDelegate for the cast in
          // getViewDelegate to succeed.
          String command = StringHelper.extractCommandFromUrl_after(urlString, "toggleAnswerDisplayMode/");
          if ("solution".equals(command)) {
             getViewDelegate().toggleSolutionMode();
          } else if ("correction".equals(command)) {
             getViewDelegate().toggleCorrectedMode();
          } else if ("hint".equals(command)) {
             getViewDelegate().showHint();
          } else {
             logger.warn("Received incorrect command to toggle answer display mode, command: "+command);
          }
          return false; //stop always
       } else if (urlString.startsWith("http://dashboard")) {
       // A new dashboard controller handles each such request, and its answer is returned
       // unchanged, so it may let the load proceed.
       return new ILPDashboardViewController(getWebView()).webView_shouldStartLoadWithRequest_navigationType_currentIssue(getWebView(), request, navigationType, currentIssue());
      } else if (urlString.startsWith("http://navigation/") && !urlString.startsWith("http://navigation/nextModel") && !urlString.startsWith("http://navigation/previousModel")) {
         String target = urlString.replace("http://navigation/", "");
         if(target != null && target.equals("Login")) {
            try {
               NSURLRequest portalLoginRequest = new NSURLRequest("http://portalV2/detail/loginView");
               ILPViewRegistry.instance().getViewMediator().navigateToPortalExecutingRequest(portalLoginRequest);
               return false;
            } catch (Exception e) {
               logger.warn("Could not navigate to login page, reason: ", e);
            }
         } else if(target != null && target.equals("SupportAssistant")) {
            ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
               @Override
               public void run() {
                  ILPViewRegistry.instance().getViewMediator().navigateToDiagnosticTool();
               }
            }, 100);
            return false;
         } else if (target != null && target.startsWith("SupportTicket")) {
            ILPViewRegistry.instance().getViewMediator().sendProblemFeedback();
            return false;
         }
      } else if (urlString.startsWith("http://navigation/nextModel")) {
         loadNextModel();
         return false;
      } else if (urlString.startsWith("http://navigation/previousModel")) {
         loadPreviousModel();
         return false;
      } else if (urlString.startsWith("http://createNote")) {
         ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
            @Override
            public void run() {
               createNoteFromUrl(urlString, getCurrentModel());
            }
         }, 200);
         return false; // stop always
      } else if (urlString.startsWith("http://keyboardCommand")) {
         String command = StringHelper.extractStringFrom_after(urlString, "http://keyboardCommand/");

         if (command.equals("zoomOut") || command.equals("zoomIn")) {
            // zoomOut zooms out and zoomIn zooms in. Any other keyboard command is cancelled
            // without effect.
            applyZoomStepToWebView(command.equals("zoomOut"));
         }
         return false; // stop always

      } else if (urlString.startsWith("http://board/")) {
         // The only command prefix that lets the web view carry on loading the URL.
         return true; // simple command
      }

      // For any other URL the navigation handler decides. If it allows the load, the exercise is
      // stored first, because the page is about to be replaced. With no current exercise the
      // navigation is cancelled.
      if (currentExercise != null) {
         boolean result = ILPViewRegistry.instance().getViewControllerFactory().navigationHandlerWithDelegate(this).webView_shouldStartLoadWithRequest_navigationType_currentExercise(getWebView(),
               request, navigationType, currentExercise);
         if(result) {
            storeCurrentExercise(false);
         }
         return result;
      }
      return false;
   }

   /**
    * Only in user mode and outside silent mode. The payload must hold header and data objects, or
    * getJSONObject throws to the caller, which logs it. A missing or non-numeric exercise-pk
    * header becomes -1 and skips the ownership check. A pk naming another exercise, with non-empty
    * data, triggers a lookup of that exercise and a warning.
    */
   private void storeSingleEditableField(String json) throws JSONException, PersistenceException {
      if(answerDisplayMode != ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER) { //only store user answers
         return; 
      }
      
      if (isSilentModus()) {
         return;
      }
      
      ILPExercise exercise = currentExercise;
      
      JSONObject root = new JSONObject(json);
      JSONObject header = root.getJSONObject("header");
      JSONObject data = root.getJSONObject("data");
      int exercisePk = ConverterUtil.convertDecimalStringToInteger_defaultValue(header.optString("exercise-pk", null), -1);
      if(exercisePk >= 0 && exercise.getPk() != exercisePk && data.keys().hasNext()) { //only do check if received anything
         ILPExercise newExercise = courseManager.fetchExerciseWithPk(exercisePk);
         logger.warn("Got editableFields that do not belong to this currentExercise: " + exercise + ", storing in other topic got by pk: "+newExercise);
      }
   }
   
   /**
    * Runs only when an exercise and strategy exist. It then finalizes the strategy, restores the
    * scroll position, installs image and context-menu handlers, starts MathJax, populates the
    * page, sets the zoom for fixed layouts and notifies the additional controller. The finally
    * block re-enables the TOC on every path, ending the lock taken when the load started.
    */
   @Override
   public void webViewDidFinishLoad(UIWebView webView) throws SystemException {
      super.webViewDidFinishLoad(webView);
      try {
         if (this.currentExercise != null && exerciseStrategy != null) {
            exerciseStrategy.finalizeLoadExercise(this.currentExercise);
            scrollToPosition();

            // Image double-click actions are on by default through the course property. Single
            // image-map exercises are always excluded.
            if (this.currentExercise.getIssue().getCourse().propertyBooleanWithName_defaultValue("imageActions", true)
                  && currentExercise.getExerciseType() != ExerciseType.EXERCISE_TYPE_IMAGEMAP_SINGLE) {
               getWebView().installDoubleClickEventOnImages(isFixedLayout(), ILPBookHelper.hasPropertyInherited_forIssue("imageActionInSVG", currentExercise.getIssue(), true));
            }
            if (ILPSettingsHelper.instance().isChromium()) {
               getWebView().installContextMenuHandlerOnBody();
            }

            // start mathjax
            startMathJax();

            invokePopulateWebView();
            
            if (isFixedLayout()) {
               // adjust zoom level
               int luser = (int) getWebView().getSize().width;
               float zoom = ILPSettingsHelper.instance().zoomLevel(currentIssue().getCourse(), luser);
               getWebView().setZoom(zoom);
            }

            getAdditionalViewController().webViewDidFinishLoad(webView);
            // When the exercise is already open in an external window, the page is covered with a
            // freeze overlay.
            if (isExternalWindowOpen()) {
               getWebView().showOverlayFreeze(LocalizedString.getInstance().lookup("message.freeze.exercise.already.open"));
            }
         }
      } catch (Exception e) {
         logger.error("Could not finish load exercise: " + currentExercise, e);
      } finally {
         enableMasterToc();
      }
   }

   /**
    * The store and the navigation both run in the delayed runnable, so currentExercise is read
    * when it runs, not when it was scheduled.
    */
   @Override
   protected void loadTopic(final ILPTopic topic, final String aname, final ILPSearchItem searchItem) {
      // always store current model
      int helperValue = !ILPSettingsHelper.instance().isChromium() && !SystemHelper.isAndroidSystem() ? 0 :  200;
      ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
         @Override
         public void run() {
            storeCurrentExercise(false);
         viewMediator().navigateFromCurrentIssueAndLoadTopic_aname_searchItem(currentExercise.getIssue(), topic, aname, searchItem);
      }
      }, helperValue);
   }
   
   @Override
   protected void loadTopic_disableScroll(ILPTopic topic, boolean disableScroll) {
      // The disableScroll flag is ignored, and the topic loads with no anchor or search item.
      loadTopic(topic, null, null);
   }
   
   @Override
   public void webViewNavigationHandler_requestedOpenPopupWithTopic(ILPWebViewNavigationHandler webViewNavigationHandler, ILPTopic topic) {
      getViewDelegate().openPopupWithTopic(topic);
   }

   /**
    * An issue property can turn off image handling entirely. In silent mode the picture is only
    * shown. Otherwise it opens with annotation support for the question. The title joins issue and
    * exercise titles with an en dash.
    */
   @Override
   public void webViewNavigationHandler_requestedLoadImage(ILPWebViewNavigationHandler webViewNavigationHandler, UIImage image, String questionReference, Boolean showQuizAnswerOverlay, String imageAnnotationDirectType) {
      if (currentExercise.getIssue().propertyBooleanWithName_defaultValue("supressImageAnnotations", false)) {
         return;
      }

      String title = currentExercise.getIssue().getTitle() + " \u2013 " + currentExercise.getTitle();
      if (isSilentModus()) {
         ILPViewRegistry.instance().getViewMediator().showPictureFromImage(image, title);
      } else {
         ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType type = ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType.get(imageAnnotationDirectType);
         ILPViewRegistry.instance().getViewMediator().showPictureFromImage(image, title, questionReference, currentExercise, true, type);
      }
   }
   
   @Override
   public void webViewNavigationHandler_requestedLoadExercises(ILPWebViewNavigationHandler webViewNavigationHandler, List<ILPExercise> exercises) {
      int helperValue = !ILPSettingsHelper.instance().isChromium() && !SystemHelper.isAndroidSystem() ? 0 :  200;
      ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
         @Override
         public void run() {
            storeCurrentExercise(false); 
            viewMediator().navigateAndLoadExercises(exercises, null);
         }
      }, helperValue);
   }
   
   @Override
   public void webViewNavigationHandler_requestedStoreCurrentModel(ILPWebViewNavigationHandler webViewNavigationHandler) {
      storeCurrentExercise(false);
   }
   
   /**
    * Runs inside one database transaction while holding the connection source's monitor. Only
    * essay and short-answer exercises of the given group are copied. The counter includes every
    * question attempted, including those where copySolution returned false, and a notice appears
    * when it is above zero. The current exercise is reloaded inside the transaction.
    */
   public void copySolutionsFromIssue(final ILPIssueDef issue, final ExerciseGroup stage, final boolean onlyUnattempted) {
      try {
          synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
              TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                  @Override
                  public Void call() throws Exception {
                  int copied = 0;
                  for(ILPExercise exercise : ILPCourseManager.instance().fetchExercisesFromIssue_exerciseGroup(issue, stage)){
                  ExerciseType exerciseType = exercise.getExerciseType();

                  if (exerciseType==ExerciseType.EXERCISE_TYPE_ESSAY || exerciseType==ExerciseType.EXERCISE_TYPE_SHORTANSWER) {
                     for (ILPQuestion question: exercise.getQuestions()) {
                        copySolution(question.getReference(), exercise, onlyUnattempted);
                        copied++;
                     }
                  }
               }
               if (copied > 0) {
                  ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.solution.copied");
               }
               logger.info("Copied total "+copied+" question answers in issue "+issue.getReference());
               reloadCurrentExercise();
               return null;
            }

         });
         }
      } catch (Exception e) {
         logger.error("Could not copy solutions of exercises in issue, reason: ", e);
      }
   }
   
   private boolean copySolution(String questionReference, ILPExercise exercise) {
      return copySolution(questionReference, exercise, false);
   }
   
   /**
    * With onlyEmpty, an existing user answer whose plain text is not blank is kept. Otherwise the
    * correct answer's text replaces the user answer, with the Loesung prefix removed from div and
    * p class attributes. For example, <div class="LoesungBox"> becomes <div class="Box">. Returns
    * true only after the DAO update succeeds. Errors are logged and return false.
    */
   private boolean copySolution(String questionReference, ILPExercise exercise, boolean onlyEmpty) {
      try {
         if(onlyEmpty) {
            ILPAnswer userAnswer = fetchAnswerWithType_questionReference(AnswerType.ANSWER_TYPE_USER, questionReference, exercise);
            if(userAnswer != null && ! StringUtils.isBlank(HTMLUtils.stringByConvertingHTMLToPlainText(userAnswer.getText()))) {
               logger.info("Did prevent override of existing user answer with correct answer");
               return false;
            }
         }
         ILPAnswer correctAnswer = fetchAnswerWithType_questionReference(AnswerType.ANSWER_TYPE_CORRECT, questionReference, exercise);
         if(correctAnswer == null) {
            ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.no.answer");
            return false;
         }
         ILPAnswer userAnswer = fetchOrCreateAnswerWithType_questionReference(AnswerType.ANSWER_TYPE_USER, questionReference, exercise);
         userAnswer.setText(correctAnswer.getText().replace("<div class=\"Loesung", "<div class=\"").replace("<p class=\"Loesung", "<p class=\""));
         ILPPersistenceManager.instance().getAnswerDao().update(userAnswer);
         return true;
      } catch (Exception e) {
         logger.warn("Could not fetch user answers, reason: "+e);
      }
      return false;
   }
   
   /**
    * The segment between showAnswer/ and ? selects the transaction. shared, in any case, loads the
    * transaction from the transaction parameter. Any segment containing solution clears it. Other
    * values keep the current one. The exercise is then reloaded.
    */
   private void handleShowExerciseAnswer(String hrefString) {
      String transactionReferenceString = StringHelper.extractStringFrom_after_until(hrefString, "showAnswer/", "?");

      if (transactionReferenceString.equalsIgnoreCase("shared")) {

         Map parameters = StringHelper.extractURLParametersFromURL(hrefString);
         String transactionId = (String) parameters.get("transaction");
         answerTransaction = ILPCourseManager.instance().fetchTransactionWithPk(transactionId);
      } else if (transactionReferenceString.contains("solution")) {
         this.answerTransaction = null;
      }

      basicLoadCurrentExercise();
   }

   private void loadExerciseAndSynchToc(final ILPExercise exercise) {
      viewMediator().selectExerciseInTOC(exercise);
   }


   private void showSearchItems() {
      clearSearchItems();
   }

   private void takePictureWithQuestionReference(final String questionReference) {
      delegate.takePicture(questionReference);
   }

   private void pickPictureWithQuestionReference(final String questionReference) {
      delegate.pickPictureUsingCallback(this, questionReference);
   }
   
   @Override
   public ILPLink createImageLink(String imagePath, String questionReference, boolean reloadExercise, boolean overrideResource) {
         try {
            ILPAnswer answer = fetchOrCreateAnswerWithType_questionReference(AnswerType.ANSWER_TYPE_USER, questionReference);
            ILPLink link = null;
            if (imagePath != null) {
               link = ILPCourseManager.instance().createLink(LinkType.LINK_TYPE_IMAGE_LOCAL, "");
               link.setAnswer(answer);
               String newPath = ILPViewRegistry.instance().getViewMediator().copyResourceToUserData(imagePath, currentExercise.getIssue(), currentExercise.getResource(), overrideResource);
               link.setUrl(newPath);
               answer.setLastUpdate(new Date());
               ILPPersistenceManager.instance().getAnswerDao().update(answer);
               ILPPersistenceManager.instance().getQuestionDao().update(answer.getQuestion());
               ILPPersistenceManager.instance().getLinkDao().update(link);
               
               // touch
               ILPCourseManager.instance().touchIssue(currentIssue());
               if (reloadExercise) {
                  reloadCurrentExercise();
               }
               return link;
            }
         } catch (Exception e) {
            logger.warn("Could not create link for answer with questionReference: "+questionReference+". "+e.getMessage() + ", cause: " + e.getCause());
         }
         return null;

   }

   private void fullscreenEditorWithQuestionReference(String questionReference) throws PersistenceException {
      ILPViewRegistry.instance().getViewMediator().fullscreenEditorWithExercise_QuestionReference(this.currentExercise, questionReference, this);
   }
   
   /**
    * In user mode the template answer supplies the image and the user's answer supplies the cloze
    * overlay text; in other modes the correct answer is used with no overlay. The resource pk is
    * the last path component of the first src attribute. For example, src=".../42" gives pk 42,
    * and a non-numeric component gives 0.
    */
   private void fullscreenImageWithQuestionReference(String questionReference) {
      try {
         AnswerType answerType = answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER ? AnswerType.ANSWER_TYPE_TEMPLATE : AnswerType.ANSWER_TYPE_CORRECT;
         ILPAnswer correctAnswer  = fetchAnswerWithType_questionReference(answerType, questionReference);
         String resourceString = StringHelper.extractStringFrom_after_until(correctAnswer.getText(), "src=\"", "\"");
         resourceString = StringHelper.decodeFromPercentEscapeString(resourceString);
         resourceString = StringHelper.lastPathComponent(resourceString);
         int resourcePK = ConverterUtil.convertToInteger_defaultValue(resourceString, 0); //integer parse info, only accept resourceUrl format resources
         ILPResource resource = ILPCourseManager.instance().fetchResourceWithPk(resourcePK);
         ILPAnswer userAnswer  = fetchAnswerWithType_questionReference(AnswerType.ANSWER_TYPE_USER, questionReference);
         String clozeString = (userAnswer != null && answerType.equals(AnswerType.ANSWER_TYPE_TEMPLATE)) ? userAnswer.getText() : "";
         ILPViewRegistry.instance().getViewMediator().showPictureFromResource(resource, clozeString);
      } catch (Exception e) {
         logger.warn("Could not create show fullscreen image of questionReference: "+questionReference+". "+e.getMessage());
      }
   }

   /**
    * Checks only the session quiz flag, not whether a quiz initializer is set. The generated popup
    * HTML is injected into the page's overlay container.
    */
   private void injectCurrentQuizStatistics() {
      if (!getSessionContext().booleanForKey("session.quiz.mode", Boolean.valueOf(false))) {
         logger.warn("Could not inject current quiz statistics. No quiz mode in session context");
         return;
      }
      String quizStatsOverlayHTML = StringHelper.replaceAposWithAlphaNumValue(formatQuizStatisticsOverlayPopup());
      getWebView().injectHtmlIntoElement(quizStatsOverlayHTML, ".overlayPopupContainer");
   }
   
   public void showQuizStatistics(boolean showDetailed) {
      // Replaces the whole page content with the series statistics, reading the solved exercises
      // through the quiz initializer's master view controller.
      String seriesCardStatistics = new ILPQuizPortalHTMLBuilder(null).getSeriesCardStatistics(quizInitializer.masterViewController.getSolvedExercisesFromSeries(), showDetailed);  
      getWebView().setText(seriesCardStatistics);
   }
   
   /**
    * Builds the statistics popup. It takes the exercise pks completed so far, for example the
    * first 3 of 5 when 3 are completed, fills in the success, unsure and failure percentages, and
    * adds fact rows for the quickest response and, when a previous series exists, a comparison
    * with it.
    */
   private String formatQuizStatisticsOverlayPopup() {
      List exercisesPkList = (List) getSessionContext().objectForKey("session.quiz.exercise.seriesPks");
      if(exercisesPkList == null) {
         exercisesPkList = new ArrayList<>();
      }
      int completedIndex = getSessionContext().intForKey("session.quiz.completed.exercises", 0);
      if(completedIndex < exercisesPkList.size()) { // currentIdx can not be greater
         exercisesPkList = exercisesPkList.subList(0, completedIndex);
      } else {
            logger.warn("CompletedIndex exeeds length of exercisePksList. All exercises kept, size: " + exercisesPkList.size());
      }
      
      String statisticsTitle = LocalizedString.getInstance().lookup("quiz.label.statistics.current");
      
      String template = "<h2>${titleStat}</h2>\n" + 
            "<div class=\"ratingGroup\">\n" + 
            "	<div class=\"ratingGroupItem\">\n" + 
            "		<div class=\"icon thumbDown\"></div>\n" + 
            "		<p>${valueFail}</p>\n" + 
            "	</div>	\n" + 
            "	<div class=\"ratingGroupItem\">\n" + 
            "		<div class=\"icon thumbSideways\"></div>\n" + 
            "		<p>${valueUnsure}</p>\n" + 
            "	</div>\n" + 
            "	<div class=\"ratingGroupItem\">\n" + 
            "		<div class=\"icon thumbUp\"></div>\n" + 
            "		<p>${valueSuccess}</p>\n" + 
            "	</div>\n" + 
            "</div>\n" + 
            "${facts}";
      
      // The score variable is reused for the three session percentages, each defaulting to 0.
      int score = getSessionContext().intForKey("session.quiz.percent.correct", 0);
      template = template.replace("${titleStat}", statisticsTitle);
      template = template.replace("${valueSuccess}", score+"%");
      score = getSessionContext().intForKey("session.quiz.percent.unsure", 0);
      template = template.replace("${valueUnsure}", score+"%");
      score = getSessionContext().intForKey("session.quiz.percent.failed", 0);
      template = template.replace("${valueFail}", score+"%");

      // Insertion order keeps the quickest-response fact before the comparison fact.
      Map<String, String> localizedLabels = new LinkedHashMap<>(2);
      String keyLabel = LocalizedString.getInstance().lookup("quiz.label.quickestResponse");
      // Formats the quickest time with two decimals in the default locale, for example 3.14159
      // becomes "3.14" followed by the seconds label.
      localizedLabels.put(keyLabel, String.format("%.2f %s", ILPQuizHelper.getQuickestAnswerTime(ILPCourseManager.instance().fetchExercisesWithPks(exercisesPkList)), LocalizedString.getInstance().lookup("quiz.label.seconds")));
      
      // compare the average score of the last series with the current one
      float previousAverageScore =  ILPSettingsHelper.instance().getQuizAverageScoreOfLastSeries();
      String comparisonValue = "";
      float myScore = 0;
      // A negative previous average means there is no earlier series, so the comparison stays
      // empty. The difference is previous minus current, so negative values mean the current
      // series scores higher. For example, 0.4 minus 1.0 is -0.6, below -0.5, which gives
      // muchBetter, and 0.05 gives equal.
      if(!(previousAverageScore < 0)) {
      	myScore = previousAverageScore - ILPSettingsHelper.instance().getQuizAverageScoreOfCurrentSeries();      	
      	if(myScore < -0.5f) {
      		comparisonValue = LocalizedString.getInstance().lookup("quiz.label.performance.muchBetter");
      	}else if(myScore <= -0.1f) {
      		comparisonValue = LocalizedString.getInstance().lookup("quiz.label.performance.better");
      	}else if(myScore <= 0.1f){
      		comparisonValue = LocalizedString.getInstance().lookup("quiz.label.performance.equal");
      	}else if(myScore < 0.5f) {
      		comparisonValue = LocalizedString.getInstance().lookup("quiz.label.performance.worse");
      	}else {
      		comparisonValue = LocalizedString.getInstance().lookup("quiz.label.performance.muchWorse");		
      	}
      }
      
      // The comparison row is added only when a previous series exists and at least one exercise
      // is completed.
      if((ILPSettingsHelper.instance().getQuizAverageScoreOfLastSeries() >= 0.0F) && (getSessionContext().intForKey("session.quiz.completed.exercises", 0) > 0)) {
    	  keyLabel = LocalizedString.getInstance().lookup("quiz.label.comparedToPreviousRun");
    	  localizedLabels.put(keyLabel, comparisonValue);
      }
      StringBuilder statisticsHTML = new StringBuilder(200);
      String template2 = "<div class=\"fact\">\n" + 
            "	<p class=\"important\">${factValue}</p>\n" + 
            "	<p>${factLabel}</p>\n" + 
            "</div>";
      for (Map.Entry<String, String> entry : localizedLabels.entrySet()) {
         String htmlItem = template2.replace("${factValue}", entry.getValue());
         htmlItem = htmlItem.replace("${factLabel}", entry.getKey());
         statisticsHTML.append(htmlItem);
      }
      template = template.replace("${facts}", statisticsHTML.toString());
      
      // The built content is passed as a format argument, not as the format string, so the percent
      // signs in it are not read as format specifiers. The close link removes the nearest popup
      // from the page.
      template = String.format(Locale.ENGLISH, "<div class=\"overlayPopup\">" +
            "<div class=\"overlayPopupHeader\">" +
            "<a class=\"icon close closeAndRemove\" onclick=\"$(this).parents(&quot;.overlayPopup&quot;)" +
            ".first().remove()\">close</a>" +
            "</div>" +
            "<div class=\"overlayPopupContent centered\">%s</div>" +
            "</div>", template);
      return template;
   }
   
   /**
    * The exercise id is the print job name. Print failures show an alert with the error message.
    */
   private void printExerciseWithQuestionReference_popupPoint(String questionReference, int x, int y)  {
      
      String jobName = currentExercise.getExerciseId();
      
      Object printItem = determinePrintItemFromQuestionReference(questionReference);
      try {
         printItem_jobName(printItem, jobName, x, y);
      } catch (SystemException e) {
         logger.warn("Could not print exercise: " + jobName+". Reason: "+e.getLocalizedMessage());
         ILPBaseRegistry.instance().getViewHelper().alertNoticeCode("message.print.error", e.getLocalizedMessage());
      }
   }
   
   /**
    * A protected hook, so subclasses can print something other than the question's image.
    */
   protected Object determinePrintItemFromQuestionReference(String questionReference) {
      return extractImageFromQuestionReference(questionReference);
   }
   
   /**
    * Picks the template or correct answer the same way as the fullscreen image. The resource is
    * looked up by its href after removing localhost prefixes, then by the pk taken from the last
    * path component. A missing answer gives null. Errors, including a missing resource, are logged
    * and also give null.
    */
   private UIImage extractImageFromQuestionReference(String questionReference) {
      UIImage image = null;
      try {
         AnswerType answerType = answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER ? AnswerType.ANSWER_TYPE_TEMPLATE : AnswerType.ANSWER_TYPE_CORRECT;
         ILPAnswer answer = fetchAnswerWithType_questionReference(answerType, questionReference);
         if (answer != null) {
            String resourceString = StringHelper.extractStringFrom_after_until(answer.getText(), "src=\"", "\"");
            resourceString = resourceString.replace("http://localhost/", "").replace(ILPBaseTypes.localhostUrlString(), ""); // prune if necessary
            ILPResource resource = ILPCourseManager.instance().fetchResourceIncrementallyWithHRef_issue(resourceString, currentExercise.getIssue());
            if(resource == null) {
               resourceString = StringHelper.lastPathComponent(resourceString);
               int resourcePK = ConverterUtil.convertToInteger_defaultValue(resourceString, 0); //integer parse info, only accept resourceUrl format resources
               resource = ILPCourseManager.instance().fetchResourceWithPk(resourcePK);
            }
            image = UIImage.imageWithData(resource.getData(), resource.getHref());
         }
      } catch (Exception e) {
         logger.warn("Could not print image of questionReference: "+questionReference+". "+e.getMessage());
      }
      return image;
   }

   /**
    * Does nothing when no print helper is registered.
    */
   protected void printItem_jobName(Object printItem, String jobName, int x, int y)  throws SystemException{
      if(ILPViewRegistry.instance().getPrintHelper() != null) {
         ILPViewRegistry.instance().getPrintHelper().printItem_jobName(printItem, jobName, x, y);
      }
   }
   
   /**
    * Looks for a topic in this order: topic reference as reference, as access path, then as title,
    * then tag as tag, then as access path. A found topic becomes a link showing access path and
    * title. Otherwise the course's exerciseReferencePattern, if set, is filled with regex-quoted
    * exercise values, for example id 3.1 becomes \Q3.1\E. It is then percent-encoded into a
    * topicFind link behind an icon. An empty pattern gives an empty string.
    */
   public String formatIssuePointerForExercise(ILPExercise exercise) throws PersistenceException {
      String image = "<img class='topicReference' src='http://bundle/icons/common/topic_reference@2x.png'/>";
      ILPTopic topic = null;
      
      if (StringUtils.isNotBlank(exercise.getTopicReference())) {
            topic = courseManager.fetchTopicWithReference_issue(exercise.getTopicReference(), exercise.getIssue());
            if(topic == null) {
               topic = ILPCourseManager.instance().fetchTopicWithTitle_accessPath_tag_userTopic_issue(/*title*/null, /*aspectPath*/exercise.getTopicReference(), /* tag*/null, /* userTopic*/null, exercise.getIssue());
            }
            if(topic == null) {
               topic = ILPCourseManager.instance().fetchTopicWithTitle_accessPath_tag_userTopic_issue(/*title*/exercise.getTopicReference(), null, null, null, exercise.getIssue());
            }
      }
      
      if(topic == null && StringUtils.isNotBlank(exercise.getTag())) {
         topic = ILPCourseManager.instance().fetchTopicWithTitle_accessPath_tag_userTopic_issue(/*title*/null, /*aspectPath*/null, /* tag*/exercise.getTag(), /* userTopic*/null, exercise.getIssue());
            if(topic == null) {
               topic = ILPCourseManager.instance().fetchTopicWithTitle_accessPath_tag_userTopic_issue(/*title*/null, /*aspectPath*/exercise.getTag(), /* tag*/null, /* userTopic*/null, exercise.getIssue());
         }
      }
      
      if(topic != null) {
         return String.format("&nbsp;<a href='%s' class='topicBackreference'>%s %s</a>", String.format("http://localhost/topic/%s", ILPPersistenceManager.instance().urlStringForManagedObject(topic)), topic.getAccessPath(), topic.getTitle());
      }
      
         ILPCourseDef course = exercise.getIssue().getCourse();
         String trainerExerciseTitle = "";
         String pattern = course.propertyStringWithName_defaultValue("exerciseReferencePattern", "");
         if (pattern.length() > 0) {
            String exerciseId = exercise.getExerciseId();
            String groupString = exercise.getExerciseGroup().localizedSingularName();
            pattern = pattern.replace("${exercise.exerciseId}", Pattern.quote(exerciseId));
            pattern = pattern.replace("${exercise.group}", Pattern.quote(groupString));
            if (StringUtils.isNotBlank(exercise.getTitle())) {
               trainerExerciseTitle = exercise.getTitle();
            }
            pattern = pattern.replace("${exercise.title}", Pattern.quote(trainerExerciseTitle));
            String replacedReference = StringHelper.encodeToPercentEscapeString(pattern.replace("${exercise.reference}", Pattern.quote(exercise.getReference())));
            return String.format("&nbsp;<a href=\'%s\'>%s</a>", String.format("http://localhost/course/%s/topicFind/%s", exercise.getIssue().getCourse().getCourseId(), replacedReference), image);
         }
         return "";
   }

   /**
    * Exercises of the current issue and group, ordered by the sort field set for them or by
    * ZORDER. A persistence failure gives an empty list, so callers see no neighbours.
    */
   private List<ILPExercise> exercisesWithGroup(ExerciseGroup aGroup) {
      List<ILPExercise> exercises;
      
      String order = ILPExercise.sortFieldForIssue_exerciseGroup(currentIssue(), aGroup);
      if (order == null) { //Default behavior
    	  order = "ZORDER";
      }
      
      
      try {
         exercises = courseManager.prepareFetchedResultsControllerWithExercisesOfIssue_exerciseGroup_level_sortBy(currentExercise.getIssue(), aGroup, null, order);
      } catch (PersistenceException ex) {
         logger.error("Could not fetch exercises with issue: " + currentExercise.getIssue().getIssueId() + ", group: " + aGroup + ", sortBy: " + order);
         return new ArrayList<ILPExercise>();
      }

      return exercises;
   }

   /**
    * Returns null when the list is empty, the current exercise is first, or it is not in the list.
    * For example, at index 2 the exercise at index 1 is returned.
    */
   public ILPExercise previousExerciseOfGroup(ExerciseGroup exerciseGroup) {
      List<ILPExercise> exercises = exercisesWithGroup(exerciseGroup);
      int count = exercises.size();
      if (count > 0) {
         int index = exercises.indexOf(currentExercise);
         if (index > 0)
         {
            index--;
            return exercises.get(index);
         }
      }
      return null;
   }

   /**
    * When the current exercise is not in the list, indexOf gives -1, so the first exercise is
    * returned. At the last index, null is returned. For example, with 3 exercises index 1 gives
    * index 2.
    */
   public ILPExercise nextExerciseOfGroup(ExerciseGroup exerciseGroup) {
      List<ILPExercise> exercises = exercisesWithGroup(exerciseGroup);
      int count = exercises.size();
      if (count > 0) {
         int index = exercises.indexOf(currentExercise);
         if (index < count - 1) {
            index++;
            return exercises.get(index);
         }
      }
      return null;
   }

   /**
    * Posts a selectExercise event with offset -1 and does not load anything itself. The next-model
    * variant below posts +1.
    */
   public void loadPreviousModel() {
      Map<String, Object> dictionary = new HashMap<String, Object>();
      dictionary.put("exercise", this.currentExercise);
      dictionary.put("issue", this.currentExercise.getIssue());
      dictionary.put("offset", -1);
      ILPViewRegistry.instance().getViewMediator().postEvent("selectExercise", dictionary);
   }

   public void loadNextModel() {
      Map<String, Object> dictionary = new HashMap<String, Object>();
      dictionary.put("exercise", this.currentExercise);
      dictionary.put("issue", this.currentExercise.getIssue());
      dictionary.put("offset", 1);
      ILPViewRegistry.instance().getViewMediator().postEvent("selectExercise", dictionary);
   }

   @Override
   public ILPIssueDef currentIssue() {
      // Null while no exercise is loaded, which several callers, such as the copy-solution button
      // check, depend on.
      return currentExercise!=null ? this.currentExercise.getIssue() : null;
   }

   
   /**
    * Parses exercise URLs the same way as the exercise navigation branch, but returns the exercise
    * instead of loading it. Gives null for several references, a blank list, an unknown reference
    * or a lookup failure.
    */
   public ILPExercise getExerciseFromUrl(String hrefString){
	   String noDomainUrlString = StringHelper.extractTrailingString_after(hrefString, "exercises/");
       String exerciseGroupString = StringHelper.extractStringFrom_after_until(noDomainUrlString, "group/", "/");
       ExerciseGroup exerciseGroup = ExerciseGroup.get(exerciseGroupString.length() == 0 ? StringHelper.extractStringFrom_after_until(noDomainUrlString, "type/", "/") : exerciseGroupString);
       
       String exerciseReferenceList = StringHelper.decodeFromPercentEscapeString(StringHelper.extractStringFrom_after_until(noDomainUrlString, "exerciseReferences/", "/"));
       ILPExercise exercise = null;
       if (StringUtils.isNotBlank(exerciseReferenceList)) {
          String[] exerciseReferenceArray = exerciseReferenceList.split(",");
          if (exerciseReferenceArray.length == 1) {
             final String exerciseReference = exerciseReferenceArray[0];

             try {
            	 exercise = ILPCourseManager.instance().fetchExerciseWithReference_issue_exerciseGroup(exerciseReference.trim(), currentIssue(), exerciseGroup);
                
             } catch (PersistenceException e) {
                logger.error("Could not get exercise with reference: " + exerciseReference, e);
             }
          }
       }
	   
	   return exercise;
   }
   
   @Override
   protected String getModelTitle() {
      return currentExercise.getExerciseId() + " " + currentExercise.getTitle();
   }

   public ILPExercise getCurrentExercise() {
      return currentExercise;
   }

   public void setCurrentExercise(ILPExercise exercise) {
      this.currentExercise = exercise;
   }

   @Override
   protected AbstractCoreDataModel getCurrentModel() {
      return this.currentExercise;
   }

   /**
    * The extra callbacks this controller needs from its delegate. getViewDelegate casts the
    * delegate to this type, so a delegate that does not implement it fails at the first popup,
    * toggle or hint call.
    */
   public static interface ExerciseDetailViewControllerDelegate extends ILPAbstractDetailViewControllerDelegate {
      public void loadExerciseAndSynchToc(ILPExercise exercise);
      public void openPopupWithTopic(ILPTopic topic);
      public void toggleSolutionMode();
      public void showHint();
      public void toggleCorrectedMode();
   }
   
   @Override
   public ExerciseDetailViewControllerDelegate getViewDelegate() {
      return (ExerciseDetailViewControllerDelegate) this.delegate;
   }

   public boolean shouldShowHtmlToolbar() {
      // Compares the exact class, so subclasses of the exercise management strategy do not get the
      // toolbar.
      return ILPSettingsHelper.instance().isSimpleUI() && getManagementStrategy().getClass().equals(ILPExerciseManagementStrategy.class);
   }

   @Override
   public boolean isFixedLayout() {
      // Reads the exercise's fixedLayout property, false by default and false while no exercise is
      // loaded.
      return this.currentExercise != null ? this.currentExercise.propertyBoolean_defaultValue("fixedLayout", false) : false;
   }

   /**
    * Gives an empty list on failure. The two note-list lookups below give null on failure instead.
    */
   @Override
   protected List<ILPNote> notesFromModelAndType(ILPNote.NoteType noteType) {
      List<ILPNote> notes = new ArrayList<ILPNote>();

      try {
         notes = ILPCourseManager.instance().fetchAllNotesFromExercise_type(currentExercise, noteType);
      } catch (Exception e) {
         logger.error("Could not fetch note from exercise " + currentExercise.getTitle() + ", reason: " + e);
      }

      return notes;
   }

   @Override
   protected ILPNote noteFromModelAndKey(String noteKey) {
         ILPNote note = null; 
         
         try {
            note = ILPCourseManager.instance().fetchNoteFromExercise_key(currentExercise, noteKey);
         } catch (Exception e) {
            logger.error("Could not fetch note ");
         }

      return note;
   }

   @Override
   protected List<ILPNote> notesFromModelAccessPathAndType(String exerciseId, ILPNote.NoteType noteType) {
         List<ILPNote> notes = null;

         try {
            notes = ILPCourseManager.instance().fetchNotesFromExercise_accessPath_type(currentExercise, exerciseId, noteType);
         } catch (Exception e) {
            logger.error("Could not fetch note ");
         }

      return notes;

   }

   @Override
   protected List<ILPNote> notesFromModelTypeSortBy(NoteType type, String sortBy) {
      List<ILPNote> notes = null;

      try {
         notes = ILPCourseManager.instance().fetchAllNotesFromExercise_type_sortBy(currentExercise, type, sortBy);
      } catch (Exception e) {
         logger.error("Could not fetch note ");
      }

   return notes;
   }
   
   public void setQuizInitializer(ILPQuizInitializer quizInitializer) {
      this.quizInitializer = quizInitializer;
   }

   public ILPQuizInitializer getQuizInitializer() {
      return this.quizInitializer;
   }
   
   public ILPSharingTransaction getAnswerTransaction() {
      return answerTransaction;
   }

   public void setAnswerTransaction(ILPSharingTransaction answerTransaction) {
      this.answerTransaction = answerTransaction;
   }
   
   public boolean isBonusRatingType() {
      final String ratingType = getRatingType(this.getCurrentExercise());
      return ratingType.equals(ILPExerciseAnswerRating.ExerciseRatingType.ExerciseRatingTypeBonus.name());
   }
   
   /**
    * In user mode only a hint counts. In corrected or solution mode an explanation counts as well.
    */
   public boolean hintElementAvailable() {
      return answerDisplayMode==ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER
            ? StringUtils.isNotBlank(currentExercise.getHintText())
            : StringUtils.isNotBlank(currentExercise.getExplanationText()) || StringUtils.isNotBlank(currentExercise.getHintText());
   }

   public ExerciseAnswerDisplayMode getAnswerDisplayMode() {
      return answerDisplayMode;
   }

   @Override
   public ILPExerciseManagementStrategy getManagementStrategy() {
      // Created on first use, so the answer fetch wrappers work without any prior setup.
      if (super.getManagementStrategy() == null) {
         setManagementStrategy(new ILPExerciseManagementStrategy());
      }
      return (ILPExerciseManagementStrategy) super.getManagementStrategy();
   }
   
   @Override
   public Integer getCurrentModelPk() {
      return this.currentExercise.getPk();
   }
   
   @Override
   public Integer getModelPkFromBody() throws SystemException {
      // Reads the exercise pk from the data-exercise-pk attribute of the page body through script
      // and parses it as an integer.
      return Integer.valueOf((String) this.getWebView().evaluate("return document.querySelector('body').dataset.exercisePk"));
   }

   @Override
   public boolean isExerciseLayout() {
      // Exercise pages report the exercise layout and never the topic layout.
      return true;
   }
   
   @Override
   public boolean isTopicLayout() {
      return false;
   }

   /**
    * These navigation handler callbacks are accepted but have no effect for exercise pages.
    */
   @Override
   public void webViewNavigationHandler_requestExecuteScriptWS(String scriptName, String script) {
   }

   @Override
   public void webViewNavigationHandler_requestedAddUserTopicAfter_title_parameterMap(ILPTopic anchorTopic, String htmlString, ExtendedHashMap<String, String> context) {
   }

   @Override
   public void webViewNavigationHandler_requestedConfigure_command(ILPWebViewNavigationHandler aHandler, String aCommand) {
   }

   @Override
   public void webViewNavigationHandler_requestedLoadTopic_disableScrollToHeading(ILPWebViewNavigationHandler handler, ILPTopic topic, boolean disableScroll) {
   }

   @Override
   public boolean hasEditableFields() {
      return false;
   }
   
}
