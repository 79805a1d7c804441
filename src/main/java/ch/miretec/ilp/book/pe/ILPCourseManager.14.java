package ch.miretec.ilp.book.pe;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPAgent;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPEnvironment;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPMandant;
import ch.miretec.ilp.book.mo.ILPProperty;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopic_Classification;
import ch.miretec.ilp.book.mo.ILPUser;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class ILPCourseManager {
  /**
   * Initialize logger
   */
  static ILogger logger = ILPLogManager.getLogger(ILPCourseManager.class);

  private static ILPCourseManager instance = new ILPCourseManager();

  public ILPPersistenceManager persistenceManager = ILPPersistenceManager.instance();

  /**
   * Builds a question-key subquery for one exercise, ordered by question number.
   */
  private QueryBuilder<ILPQuestion, Integer> getQuestionQueryBuilder(ILPExercise exercise)
      throws PersistenceException {
    QueryBuilder<ILPQuestion, Integer> questionQueryBuilder = persistenceManager
        .getQuestionDao().queryBuilder();
    // Only the key column is selected because this builder is used as an IN subquery, which must
    // return a single column.
    questionQueryBuilder.selectColumns("Z_PK");
    try {
      questionQueryBuilder
          .orderBy("ZNUMBER", true).where()
          .eq("ZEXERCISE", exercise.getPk());
    } catch (SQLException e) {
      throw new PersistenceException("Could not query question of exercise: " + exercise, e);
    }
    return questionQueryBuilder;
  }

  /**
   * Builds a question-key subquery over all exercises of the issue in egroup, ordered by question
   * number.
   */
  private QueryBuilder<ILPQuestion, Integer> getQuestionQueryBuilderForIssue(ILPIssueDef issue,
      ILPExercise.ExerciseGroup egroup)
      throws PersistenceException {

    QueryBuilder<ILPQuestion, Integer> questionQueryBuilder =
        persistenceManager.getQuestionDao().queryBuilder();
    // Selects only Z_PK so the result can serve as an IN subquery on ZQUESTION. It covers the
    // questions of all exercises of the issue in egroup.
    questionQueryBuilder.selectColumns("Z_PK");
    try {
      QueryBuilder<ILPExercise, Integer> exerciseQueryBuilderForIssue =
          getExerciseQueryBuilder(issue, egroup);
      // fetch questions
      questionQueryBuilder
          .orderBy("ZNUMBER", true).where().in("ZEXERCISE", exerciseQueryBuilderForIssue);
    } catch (SQLException e) {
      throw new PersistenceException("Could not query questions of issue: " + issue, e);
    }

    return questionQueryBuilder;
  }

  private QueryBuilder<ILPAnswer, Integer> getAnswerQueryBuilderForQuestion(ILPQuestion question,
      ILPAnswer.AnswerType type) throws PersistenceException {
    QueryBuilder<ILPAnswer, Integer> answerQueryBuilder = persistenceManager
        .getAnswerDao().queryBuilder();
    // Selects only Z_PK for use as an IN subquery. ANSWER_TYPE_ANY drops the type filter, and any
    // other type restricts to its code.
    answerQueryBuilder.selectColumns("Z_PK");
    try {
      if (type.equals(ILPAnswer.AnswerType.ANSWER_TYPE_ANY)) {
        answerQueryBuilder.where().eq("ZQUESTION", question.getPk());
      } else {
        answerQueryBuilder.where().eq("ZQUESTION", question.getPk()).and()
            .eq("ZTYPE", type.getCode());
      }
    } catch (SQLException e) {
      throw new PersistenceException("Could not query answers of question: " + question, e);
    }
    return answerQueryBuilder;
  }

  /**
   * @param question for which the solution answer is to be found.
   * @return a solution answer (there should be only one), null if none was found.
   * @throws PersistenceException if the persistence was not working.
   */
  public ILPAnswer fetchAnswersWithType_solution(ILPQuestion question) throws PersistenceException {
    // The solution is the answer of type ANSWER_TYPE_CORRECT.
    return firstObjectWithWarning(
        fetchAnswersWithType_question(
            ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, question));
  }

  /**
   * @param question for which the user answer is to be found.
   * @return an user answer (there should be only one), null if none was found.
   * @throws PersistenceException if the persistence was not working.
   */
  public ILPAnswer fetchAnswersWithType_user(ILPQuestion question) throws PersistenceException {
    return firstObjectWithWarning(
        fetchAnswersWithType_question(
            ILPAnswer.AnswerType.ANSWER_TYPE_USER, question));
  }

  /**
   * Fetch all answers for the given question.
   *
   * @param type     of the answers to fetch.
   * @param question of which answers should be fetched.
   * @return a list of ILPAnswer (empty list if nothing found). This methods never will return null.
   * @throws PersistenceException if persistence did not work
   */
  public List<ILPAnswer> fetchAnswersWithType_question(ILPAnswer.AnswerType type,
      AbstractCoreDataModel question)
      throws PersistenceException {
    try {
      // Results are ordered by ZNUMBER ascending, so callers taking the first element get the
      // lowest-numbered answer.
      return persistenceManager.getAnswerDao().queryBuilder().orderBy("ZNUMBER", true).where()
          .eq("ZQUESTION", question.getPk()).and().eq("ZTYPE", type.getCode()).query();
    } catch (SQLException e) {
      String message = ExceptionFormatter
          .formatMultiLine("Could not get answers with type: " + type + " for question: " +
              question, e);
      logger.error(message, e);
      throw new PersistenceException(message, e);
    }
  }

  /**
   * Fetch all answers for the given question.
   *
   * @param type     of the answers to fetch.
   * @param question of which answers should be fetched.
   * @param deleted  true if only get the ones which are deleted.
   * @return a list of ILPAnswer (empty list if nothing found). This methods never will return null.
   * @throws PersistenceException if persistence did not work
   */
  public List<ILPAnswer> fetchAnswersWithType_question_deleted(ILPAnswer.AnswerType type,
      AbstractCoreDataModel question, Boolean deleted)
      throws PersistenceException {
    try {
      final Where<ILPAnswer, Integer> where = persistenceManager.getAnswerDao().queryBuilder()
          .orderBy("ZNUMBER", true).where();
      // When deleted is non-null, answers whose ZANSWERDELETED is null also match, so true returns
      // flagged and unflagged-null rows, and false returns rows with false or null. ORMLite chains
      // these as ((flag = deleted OR flag IS NULL) AND question) AND type. When deleted is null,
      // no flag filter is applied at all.
      if (deleted != null) {
        where.eq("ZANSWERDELETED", deleted).or().isNull("ZANSWERDELETED").and();
      }
      where.eq("ZQUESTION", question.getPk()).and().eq("ZTYPE", type.getCode());
      return where.query();
    } catch (SQLException e) {
      String message = ExceptionFormatter
          .formatMultiLine("Could not get answers with type: " + type + " for question: " +
              question, e);
      logger.error(message, e);
      throw new PersistenceException(message, e);
    }
  }

  /**
   * Fetch all answers for the given exercise.
   *
   * @param type     of the answers to fetch.
   * @param exercise of which answers should be fetched.
   * @return a list of ILPAnswer (empty list if nothing found). This methods never will return null.
   * @throws PersistenceException if persistence did not work
   */
  public List<ILPAnswer> fetchAnswersWithType_exercise(ILPAnswer.AnswerType type,
      ILPExercise exercise)
      throws PersistenceException {
    try {
      final QueryBuilder<ILPQuestion, Integer> questionQueryBuilder = getQuestionQueryBuilder(
          exercise);

      // Answers of every question of the exercise are selected through a subquery, ordered by
      // answer number across questions.
      return persistenceManager.getAnswerDao().queryBuilder().orderBy("ZNUMBER", true).where()
          .eq("ZTYPE", type.getCode()).and().in("ZQUESTION", questionQueryBuilder).query();
    } catch (SQLException e) {
      String message = ExceptionFormatter
          .formatMultiLine("Could not get answers with type: " + type + " for exercise: " +
              exercise, e);
      logger.error(message, e);
      throw new PersistenceException(message, e);
    }
  }

  /**
   * Counts user answers in the issue, limited to exerciseGroup, that have non-null text and a
   * ZLASTUPDATE strictly later than lastUpload. If issueDef or lastUpload is null, it returns 0
   * without querying.
   */
  public long countUserAnswersOfIssueModifiedAfter(ILPIssueDef issueDef, DateTime lastUpload,
      ILPExercise.ExerciseGroup egroup)
      throws PersistenceException {
    long record = 0;
    if (issueDef != null && lastUpload != null) {
      try {
        final QueryBuilder<ILPQuestion, Integer> questionQueryBuilderForIssue =
            getQuestionQueryBuilderForIssue(issueDef, egroup);
        PreparedQuery<ILPAnswer> preparedQuery =
            persistenceManager.getAnswerDao().queryBuilder().setCountOf(true).where()
                .in("ZQUESTION", questionQueryBuilderForIssue).and().gt("ZLASTUPDATE", lastUpload)
                .and()
                .eq("ZTYPE", ILPAnswer.AnswerType.ANSWER_TYPE_USER.getCode()).and()
                .isNotNull("ZTEXT")
                .prepare();
        // setCountOf(true) makes the prepared query usable with countOf, so only a count is
        // fetched, not the rows.
        record = persistenceManager.getAnswerDao().countOf(preparedQuery);
      } catch (SQLException e) {
        String message = ExceptionFormatter
            .formatMultiLine("Could not count answers of issue: " + issueDef.getIssueId(), e);
        logger.error(message, e);
        throw new PersistenceException(message, e);
      }
    }
    return record;
  }

  /**
   * Will fetch the answer from the question indexed by number, or creates it per default.
   *
   * @param type     may be of the ILPAnser.AnswerType or ILPAnswer.Answer#ANSWER_TYPE_ANY.
   * @param question to which the ILPAnswer is fetched.
   * @param number   of the answer which is fetched.
   * @throws PersistenceException if something went wrong while fetching the object.
   */
  public ILPAnswer fetchOrCreateAnswerWithType_number_question(ILPAnswer.AnswerType type,
      Integer number,
      ILPQuestion question) throws PersistenceException {
    ILPAnswer answer = fetchAnswerWithType_number_question(type, number, question);
    if (answer == null) {
      answer = new ILPAnswer();
      answer.setNumber(number);
      answer.setQuestion(question);
      answer.setType(type.getCode());
      answer.setReference(question.getReference());

      try {
        persistenceManager.getAnswerDao().create(answer);
        // The question's cached answers are reset only when a correct answer is created. A cached
        // list fetched earlier stays as it was for other types.
        if (type.equals(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT)) {
          question.setAnswers(null);
        }
      } catch (SQLException e) {
        throw new PersistenceException("Could not create answer for question: " +
            question.getNumber());
      }
    }
    return answer;
  }

  /**
   * Will fetch the answer of the given type, or creates one to the given question.
   *
   * @param question to which the ILPAnswer is fetched or created.
   * @throws PersistenceException if something went wrong while fetching or creating the object.
   */
  public ILPAnswer fetchOrCreateAnswerWithType_question(ILPAnswer.AnswerType type,
      ILPQuestion question)
      throws PersistenceException {
    ILPAnswer answer = fetchAnswerWithType_question(type, question);
    if (answer == null) {
      answer = new ILPAnswer();
      // An answer created here always gets number 0, unlike the numbered variant above.
      answer.setNumber(0);
      answer.setQuestion(question);
      answer.setType(type.getCode());
      answer.setReference(question.getReference());

      try {
        persistenceManager.getAnswerDao().create(answer);
        // Unlike the numbered variant, the cache is reset for every type.
        question.setAnswers(null);
      } catch (SQLException e) {
        throw new PersistenceException("Could not create answer for question: " +
            question.getNumber());
      }
    }
    return answer;
  }

  /**
   * Deletes all answers in the issue according to answer type and exercise group.
   *
   * @param issue to whose answers are deleted.
   */
  public void deleteAllAnswersOfIssue_answerType_exerciseGroup(final ILPIssueDef issue,
      final ILPAnswer.AnswerType answerType,
      final ILPExercise.ExerciseGroup exerciseGroup) {

    try {
      // Locking on the shared connection source serialises this transaction with every other block
      // that locks the same object. The transaction itself runs on the manager's connection
      // source.
      synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
        // Each delete and update inside is caught and logged on its own. One failing question or
        // exercise therefore does not roll back the others. Only an exception escaping the loop,
        // such as from loading exercises or questions, aborts the transaction.
        TransactionManager.callInTransaction(persistenceManager.getConnectionSource(),
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                // Clearing the cached exercises makes getExercises reload them, so the loop sees
                // the current rows. The same pattern is used for questions and answers below.
                issue.setExercises(null);
                for (ILPExercise exercise : issue.getExercises()) {
                  // EXERCISE_GROUP_ANY selects every exercise of the issue. exerciseGroup and
                  // answerType must be non-null, or the first equals call throws inside the
                  // transaction.
                  if (exerciseGroup.equals(ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY) ||
                      exercise.getExerciseGroup().equals(exerciseGroup)) {
                    exercise.setQuestions(null);
                    for (ILPQuestion question : exercise.getQuestions()) {
                      // First: remove all links/sharings of the answers.
                      try {
                        // Links and sharings that point at the answers are deleted before the
                        // answers themselves, so no remaining row refers to a removed answer. Both
                        // use the same subquery, which is limited to this question and, unless the
                        // type is ANSWER_TYPE_ANY, to answerType.
                        QueryBuilder<ILPAnswer, Integer> answerQueryBuilder =
                            getAnswerQueryBuilderForQuestion(question, answerType);
                        DeleteBuilder<ILPLink, Integer> linkDeleteBuilder =
                            persistenceManager.getLinkDao()
                                .deleteBuilder();
                        linkDeleteBuilder.where().in("ZANSWER", answerQueryBuilder).prepare();
                        linkDeleteBuilder.delete();
                        DeleteBuilder<ILPSharing, Integer> sharingDeleteBuilder =
                            persistenceManager.getSharingDao()
                                .deleteBuilder();
                        sharingDeleteBuilder.where().in("ZANSWER", answerQueryBuilder).prepare();
                        sharingDeleteBuilder.delete();
                        DeleteBuilder<ILPAnswer, Integer> answerDeleteBuilder =
                            persistenceManager.getAnswerDao()
                                .deleteBuilder();
                        if (answerType.equals(ILPAnswer.AnswerType.ANSWER_TYPE_ANY)) {
                          answerDeleteBuilder.where().eq("ZQUESTION", question.getPk()).prepare();
                        } else {
                          answerDeleteBuilder.where().eq("ZQUESTION", question.getPk()).and()
                              .eq("ZTYPE", answerType.getCode()).prepare();
                        }

                        answerDeleteBuilder.delete();
                      } catch (Exception e) {
                        logger.warn("Could not delete all answers of issue: " + issue, e);
                      }

                      // The cached answers are dropped because their rows may have just been
                      // deleted. The answered flag is reset only when user answers were removed.
                      question.setAnswers(null);
                      if (answerType == ILPAnswer.AnswerType.ANSWER_TYPE_USER) {
                        question.setAnswered(false);
                      }

                      try {
                        persistenceManager.getQuestionDao().update(question);
                      } catch (SQLException e) {
                        logger.error("Could not prune answers of question with number: " +
                            question.getNumber(), e);
                      }
                    }
                    // Drops the cached questions before the exercise is written back.
                    exercise.setQuestions(null);
                    // nullify rating also and processed marks (we only nullify at USER case)
                    if (answerType == ILPAnswer.AnswerType.ANSWER_TYPE_USER) {
                      exercise.setProcessed(null);
                      exercise.setProcessedDate((DateTime)null);
                      exercise.setLastAccess((DateTime)null);
                      exercise.setRating(null);
                    }
                    try {
                      persistenceManager.getExerciseDao().update(exercise);
                    } catch (SQLException e) {
                      logger.error("Could not prune answers of exercise: " + exercise, e);
                    }
                  }
                }
                return null;
              }
            });
      }
    } catch (SQLException e) {
      logger
          .error("Could not prune answers of exercises in issue: " + issue.getIssueId(), e);
    }

  }

  /**
   * Marks all user answers in the issue as deleted according to exercise group.
   *
   * @param issue to whose answers are marked as deleted.
   */
  public void markAllAnswersDeletedOfIssue_answerType_exerciseGroup(final ILPIssueDef issue,
      final ILPAnswer.AnswerType answerType,
      final ILPExercise.ExerciseGroup exerciseGroup) {
    try {
      synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
        TransactionManager.callInTransaction(persistenceManager.getConnectionSource(),
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {

                issue.setExercises(null);
                for (ILPExercise exercise : issue.getExercises()) {
                  if (exerciseGroup.equals(ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY) ||
                      exercise.getExerciseGroup().equals(exerciseGroup)) {

                    exercise.setQuestions(null);
                    for (ILPQuestion question : exercise.getQuestions()) {

                      // restore full list of answers.
                      question.setAnswered(false);
                      // The answered flag is cleared for every question visited, whatever
                      // answerType is.
                      question.setAnswers(null);
                      // Only user answers are flagged, whatever answerType is. answerType only
                      // decides whether the exercise's processed marks and rating are cleared
                      // below. Clearing the text keeps these rows out of
                      // countUserAnswersOfIssueModifiedAfter, which requires a non-null ZTEXT.
                      for (ILPAnswer answer : question.getUserAnswers()) {
                        // mark as deleted:
                        answer.setAnswerDeleted(true);
                        // remove text
                        answer.setText(null);
                        // set last update date to now.
                        answer.setLastUpdate(new Date());
                        try {
                          persistenceManager.getAnswerDao().update(answer);
                        } catch (SQLException e) {
                          logger.error("Could not set answers deleted: " + answer, e);
                        }
                      }
                      // OK everything done, now nullify the answers again:
                      question.setAnswers(null);

                      // write question back:
                      try {
                        persistenceManager.getQuestionDao().update(question);
                      } catch (SQLException e) {
                        logger.error("Could not prune answers of question with number: " +
                            question.getNumber(), e);
                      }
                    }
                    // Drops the cached questions before the exercise is written back.
                    exercise.setQuestions(null);
                    // nullify rating also and processed marks (we only nullify at USER case)
                    if (answerType == ILPAnswer.AnswerType.ANSWER_TYPE_USER) {
                      exercise.setProcessed(null);
                      exercise.setProcessedDate((DateTime)null);
                      exercise.setLastAccess((DateTime)null);
                      exercise.setRating(null);
                    }
                    try {
                      persistenceManager.getExerciseDao().update(exercise);
                    } catch (SQLException e) {
                      logger.error("Could not prune answers of exercise: " + exercise, e);
                    }
                  }
                }
                return null;
              }
            });
      }
    } catch (SQLException e) {
      logger
          .error("Could not prune answers of exercises in issue: " + issue.getIssueId(), e);
    }
  }

  /**
   * Fetches all properties with the given key and value.
   *
   * @param key   to fetch to the property.
   * @param value of the property to fetch further down.
   * @return the properties found (list size 0 if none was found).
   */
  private List<ILPProperty> fetchPropertiesWithKey_value(String key, String value)
      throws PersistenceException {
    List<ILPProperty> propertyList;
    try {
      propertyList =
          persistenceManager.getPropertyDao().queryBuilder().where().eq("ZKEY", key)
              .and().eq("ZVALUE", value).query();
    } catch (SQLException e) {
      String message = ExceptionFormatter
          .formatMultiLine("Could not get properties with key: " + key + " and value: " + value, e);
      logger.error(message, e);
      throw new PersistenceException(message, e);
    }
    return propertyList;
  }

  /**
   * Fetches all properties with the given key for the course.
   *
   * @param key to get the property for.
   * @param def of the ILPCourseDef to get the properties for.
   * @return the properties of the course (list size 0 if none was found).
   */
  public List<ILPProperty> fetchPropertiesWithKey_course(String key, ILPCourseDef def)
      throws PersistenceException {
    List<ILPProperty> propertyList;
    try {
      // Properties are looked up through the course's product. The course must have a product, or
      // the chained getter throws outside the SQLException handler.
      propertyList = persistenceManager.getPropertyDao().queryBuilder().where().eq("ZKEY", key)
          .and().eq("ZEPRODUCT", def.getCourseProduct().getEProduct()).query();
    } catch (SQLException e) {
      String message = ExceptionFormatter
          .formatMultiLine("Could not get properties with key: " + key + " of course: " +
              def, e);
      logger.error(message, e);
      throw new PersistenceException(message, e);
    }
    return propertyList;
  }

  /**
   * Fetches the property with the given key and target type for the course.
   *
   * @param key        to get the property for.
   * @param def        of the ILPCourseDef to get the properties for.
   * @param targetType is the type of ILPBaseObject the property can get asigned to.
   * @return the first property found, null if nothing was found.
   */
  public ILPProperty fetchPropertyWithKey_course_targetType(String key, ILPCourseDef def,
      ILPBaseTypes.TargetType targetType) throws PersistenceException {

    List<ILPProperty> propertyList;
    try {
      // Matches on key, the course's product and the target type code.
      propertyList = persistenceManager.getPropertyDao().queryBuilder().where().eq("ZKEY", key)
          .and().eq("ZEPRODUCT", def.getCourseProduct().getEProduct()).and()
          .eq("ZTARGET", targetType.getCode()).query();
    } catch (SQLException e) {
      String message = ExceptionFormatter
          .formatMultiLine("Could not get property with key: " + key + " of course: " +
              def + ", targetType: " + targetType.name(), e);
      logger.error(message, e);
      throw new PersistenceException(message, e);
    }
    return (ILPProperty)firstObjectWithWarning(propertyList);
  }

  /**
   * Fetches the property by a mandant and by a specified key.
   *
   * @return ILPProperty or null
   */
  public ILPProperty fetchPropertyByMandantAndPropertyKey(ILPMandant mandant, String propertyKey) {
    ILPProperty property = null;
    try {
      // Any failure, including a null mandant, is caught and logged without its exception, and
      // null is returned. The caller cannot tell a failure from a missing property.
      Where<ILPProperty, Integer> where = persistenceManager.getPropertyDao().queryBuilder().where();
      where.eq("ZMANDANT", mandant.getPk()).and()
          .eq("ZKEY", propertyKey);
      property = (ILPProperty)firstObjectWithWarning(where.query());
    } catch (Exception e) {
      logger.error("Could not fetch property from mandant by mandant: " + mandant +
          " and property key: " + propertyKey);
    }
    return property;
  }

  /**
   * Fetches the property by an agent and by a specified key.
   *
   * @return ILPProperty or null
   */
  public ILPProperty fetchPropertyByAgentAndPropertyKey(ILPAgent agent, String propertyKey) {

    ILPProperty property = null;
    try {
      // Any failure, including a null agent, ends in a logged message and a null result.
      Where<ILPProperty, Integer> where = persistenceManager.getPropertyDao().queryBuilder().where();
      where.eq("ZAGENT", agent.getPk()).and()
          .eq("ZKEY", propertyKey);
      property = (ILPProperty)firstObjectWithWarning(where.query());
    } catch (Exception e) {
      logger.error("Could not fetch property from mandant by agent: " + agent +
          " and property key: " + propertyKey);
    }
    return property;
  }

  /**
   * Fetches the property by an environment and by a specified key.
   *
   * @return ILPProperty or null
   */
  public ILPProperty fetchPropertyByEnvironmentAndPropertyKey(ILPEnvironment environment,
      String propertyKey) {

    ILPProperty property = null;
    try {
      // Any failure, including a null environment, ends in a logged message and a null result.
      Where<ILPProperty, Integer> where = persistenceManager.getPropertyDao().queryBuilder().where();
      where.eq("ZENVIRONMENT", environment.getPk()).and()
          .eq("ZKEY", propertyKey);
      property = (ILPProperty)firstObjectWithWarning(where.query());
    } catch (Exception e) {
      logger.error("Could not fetch property from environment by environment: " + environment +
          " and property key: " + propertyKey);
    }
    return property;
  }

  /**
   * Fetches the property by a product and by a specified key.
   *
   * @return ILPProperty or null
   */
  public ILPProperty fetchPropertyByEProductAndPropertyKey(ILPEProduct product, String propertyKey) {

    ILPProperty property = null;
    try {
      // Properties are matched by the product's key. Any failure, including a null product, gives
      // null.
      Where<ILPProperty, Integer> where = persistenceManager.getPropertyDao().queryBuilder().where();
      where.eq("ZEPRODUCT", product.getPk()).and()
          .eq("ZKEY", propertyKey);
      property = (ILPProperty)firstObjectWithWarning(where.query());
    } catch (Exception e) {
      logger.error("Could not fetch property from eproduct by eproduct: " + product +
          " and property key: " + propertyKey);
    }
    return property;
  }

  /**
   * Fetches the property by a user and by a specified key.
   *
   * @return ILPProperty or null
   */
  public ILPProperty fetchPropertyByUserAndPropertyKey(ILPUser user, String propertyKey) {

    ILPProperty property = null;
    try {
      // Any failure, including a null user, gives null after logging.
      Where<ILPProperty, Integer> where = persistenceManager.getPropertyDao().queryBuilder().where();
      where.eq("ZUSER", user.getPk()).and()
          .eq("ZKEY", propertyKey);
      property = (ILPProperty)firstObjectWithWarning(where.query());
    } catch (Exception e) {
      logger.error("Could not fetch property from user by environment: " + user +
          " and property key: " + propertyKey);
    }
    return property;
  }

  /**
   * Fetches the property with the given key and target type for the environment. !!! it is
   * assumed that there is only one of them found !!!
   *
   * @throws PersistenceException
   */
  public ILPProperty fetchPropertyWithKey_environment_targetType(String key,
      ILPEnvironment environment,
      ILPBaseTypes.TargetType targetType) throws PersistenceException {
    List<ILPProperty> propertyList;
    try {
      // Matches on key, environment and target type code.
      propertyList = persistenceManager.getPropertyDao().queryBuilder().where()
          .eq("ZKEY", key).and()
          .eq("ZENVIRONMENT", environment.getPk()).and()
          .eq("ZTARGET", targetType.getCode()).query();
    } catch (SQLException e) {
      String message = ExceptionFormatter
          .formatMultiLine("Could not get property with key: " + key + " of environment: " +
              environment + ", targetType: " + targetType.name(), e);
      logger.error(message, e);
      throw new PersistenceException(message, e);
    }
    return (ILPProperty)firstObjectWithWarning(propertyList);
  }

  /**
   * Fetches all properties having one of the given keys.
   *
   * @param keys to fetch to the property.
   * @return the properties belonging to all system objects having one of the keys.
   */
  public List<ILPProperty> fetchPropertiesByKeys(List<String> keys) {
    // Any failure yields an empty list, so an error looks the same as no matching key.
    try {
      return persistenceManager.getPropertyDao().queryBuilder().where()
          .in("ZKEY", keys).query();
    } catch (Exception e) {
      logger.error("Could not fetch Properties by keys: " + ArrayUtils.toString(keys));
      return new ArrayList<ILPProperty>();
    }
  }

  /**
   * Returns the classifications of the given type on the topics of the course, or an empty list.
   *
   * @return list findings, or an empty list!
   */
  private List<ILPClassification> fetchClassificationsOnTopicsOfType_course_languageCode(
      ILPClassification.ClassificationType type, ILPCourseDef course, String languageCode)
      throws PersistenceException {
    try {
      // A null course returns an empty list without touching the database.
      if (course == null) {
        return new ArrayList<ILPClassification>();
      }
      // find all classification queries which are dependent
      QueryBuilder<ILPClassification, Integer> statementBuilder =
          getClassificationQueryBuilder(type);
      // The language filter is added only when the code has non-whitespace text. Otherwise
      // classifications of every language are returned.
      if (StringUtils.isNoneBlank(languageCode)) {
        statementBuilder.where().eq("ZLANGUAGECODE", languageCode).and();
      }
      // topics of the course
      QueryBuilder<ILPTopic, Integer> topicQueryBuilderForCourse =
          getTopicQueryBuilderForCourse(course, null);
      // create a join on the topic classification for intermediate use
      QueryBuilder<ILPTopic_Classification, Integer> join1 =
          persistenceManager.getTopicClassificationDao().queryBuilder();
      // and find all paired relations with the given topic(s):
      join1.where().in("Z_13TOPICS", topicQueryBuilderForCourse.query());
      statementBuilder.leftJoin(join1);
      // distinct removes duplicates that the join yields when one classification is attached to
      // several topics.
      return statementBuilder.distinct().query();
    } catch (Exception e) {
      String message = ExceptionFormatter
          .formatMultiLine("Could not get topic classifications with type: " + type +
              " and course: " + course, e);
      logger.error(message, e);
      throw new PersistenceException(message, e);
    }
  }

  /**
   * @throws PersistenceException if something went wrong with the persistence.
   */
  public List<ILPClassification> fetchClassificationsOnTopicOfType_issue(
      ILPClassification.ClassificationType type, ILPIssueDef issue)
      throws PersistenceException {
    try {
      // find all classification queries which are dependent
      QueryBuilder<ILPClassification, Integer> statementBuilder =
          getClassificationQueryBuilder(type);
      // Unlike the course variant, results are ordered by name ascending.
      statementBuilder.orderBy("ZNAME", true);
      // topics of the issue
      QueryBuilder<ILPTopic, Integer> topicQueryBuilderForIssue =
          getTopicQueryBuilderForIssue(issue, null);
      // create a join on the topic classification for intermediate use
      QueryBuilder<ILPTopic_Classification, Integer> join1 =
          persistenceManager.getTopicClassificationDao().queryBuilder();
      // and find all paired relations with the given topic(s):
      join1.where().in("Z_13TOPICS", topicQueryBuilderForIssue.query());
      statementBuilder.leftJoin(join1);
      return statementBuilder.distinct().query();
    } catch (Exception e) {
      String message = ExceptionFormatter
          .formatMultiLine("Could not get topic classifications with type: " + type +
              " and issue: " + issue, e);
      logger.error(message, e);
      throw new PersistenceException(message, e);
    }
  }

}
