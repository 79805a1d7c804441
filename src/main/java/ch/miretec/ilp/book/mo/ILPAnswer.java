/*
 * Maps one answer row of a question through ORMLite, keeping its text encrypted in the database
 * and decrypting it through the book settings helper whenever getText is called. Writing plain
 * text through setText also clears the deleted flag, except when the answer belongs to a crossword
 * exercise. The links and sharings foreign collections start null on objects that were not loaded
 * from the database, and their getters then assign an empty collection through the answer DAO.
 * copyInto copies scalar fields and links into another answer and writes the links through the
 * link DAO, while migrateAnswerReferenceInText rewrites the text prefix and updates the row
 * immediately.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

@DatabaseTable(tableName = ILPAnswer.TABLE_NAME)
public class ILPAnswer extends AbstractSharingModel
{

    private static ILogger logger               = ILPLogManager.getLogger(ILPAnswer.class);

    public final static String   TABLE_NAME           = "ZILPANSWER";

    /**
     * Each constant carries the integer code stored in the type column, so the column keeps a
     * number rather than the enum name.
     */
    public enum AnswerType
    {
        ANSWER_TYPE_ANY(0), ANSWER_TYPE_TEMPLATE(1), ANSWER_TYPE_USER(2), ANSWER_TYPE_CORRECT(3), ANSWER_TYPE_SHARED(
                4);

        /**
         * Filled once by the static block below, after all constants exist; both get methods read
         * from it.
         */
        private static final Map<Integer, AnswerType> lookup = new HashMap<Integer, AnswerType>();

        static
        {
            for (AnswerType s : EnumSet.allOf(AnswerType.class))
                lookup.put(s.getCode(), s);
        }

        private int code;

        private AnswerType(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }

        /**
         * Returns null for any code without a constant, e.g. get(5) or get(-1).
         */
        public static AnswerType get(int code)
        {
            return lookup.get(code);
        }

        /**
         * Integer.parseInt throws NumberFormatException for blank or non-numeric input; "3"
         * resolves to ANSWER_TYPE_CORRECT.
         */
        public static AnswerType get(String code)
        {
            int codeInt = Integer.parseInt(code);
            return lookup.get(codeInt);
        }
    }

    // FIELDS
    public final static String REFERENCE_FIELD_NAME            = "ZREFERENCE";
    public final static String TEXT_FIELD_NAME                 = "ZTEXT";
    public final static String CORRECT_FIELD_NAME              = "ZCORRECT";
    public final static String TYPE_FIELD_NAME                 = "ZTYPE";
    public final static String QUESTION_FK_FIELD_NAME          = "ZQUESTION";
    public final static String NUMBER_FIELD_NAME               = "ZNUMBER";
    public final static String REPETITIONINDAYS_FIELD_NAME     = "ZREPETITIONINDAYS";
    public final static String EASYNESS_FIELD_NAME             = "ZEASYNESS";
    public final static String SCORE_FIELD_NAME                = "ZSCORE";
    public final static String ANSWERTIMESECS_FIELD_NAME       = "ZANSWERTIMESECS";
    public final static String FEEDBACKTEXT_FIELD_NAME         = "ZFEEDBACKTEXT";
    public final static String LASTUPDATE_FIELD_NAME           = "ZLASTUPDATE";
    public final static String ANSWERDELETED_FIELD_NAME        = "ZANSWERDELETED";

    @DatabaseField(columnName = REFERENCE_FIELD_NAME, canBeNull = true, index = true)
    private String               reference;

    @DatabaseField(columnName = TEXT_FIELD_NAME, canBeNull = true)
    private String               text;

    /**
     * Holds an AnswerType code; getAnswerType turns it back into the enum.
     */
    @DatabaseField(columnName = TYPE_FIELD_NAME, canBeNull = true, index = true)
    private Integer              type;

    @DatabaseField(columnName = CORRECT_FIELD_NAME, canBeNull = true, index = true)
    private Boolean              correct;

    @DatabaseField(columnName = ANSWERDELETED_FIELD_NAME, canBeNull = true, index = true)
    private Boolean              answerDeleted;

    @DatabaseField(columnName = NUMBER_FIELD_NAME, canBeNull = true, index = true)
    private Integer              number;

    /**
     * Aggregation
     */
    @DatabaseField(columnName = QUESTION_FK_FIELD_NAME, index = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    private ILPQuestion          question;

    @DatabaseField(columnName = ANSWERTIMESECS_FIELD_NAME, canBeNull = true)
    private Float                answerTimeSecs;

    @DatabaseField(columnName = EASYNESS_FIELD_NAME, canBeNull = true)
    private Float                easyness;

    @DatabaseField(columnName = REPETITIONINDAYS_FIELD_NAME, canBeNull = true)
    private Float                repetitionInDays;

    @DatabaseField(columnName = SCORE_FIELD_NAME, canBeNull = true)
    private Float                score;

    @DatabaseField(columnName = FEEDBACKTEXT_FIELD_NAME, canBeNull = true)
    private String               feedbackText;

    /**
     * Stored as a Joda DateTime; the Date overload of setLastUpdate converts plain Dates.
     */
    @DatabaseField(columnName = LASTUPDATE_FIELD_NAME, canBeNull = true)
    private DateTime             lastUpdate;

    /**
     * Stays null until the answer is loaded by ORMLite or getLinks assigns an empty collection.
     */
    @ForeignCollectionField()
    private ForeignCollection<ILPLink> links;

    /**
     * Accessors
     */
    public Boolean isCorrect()
    {
        return correct;
    }

    /**
     * Treats null as false, whereas isCorrect hands back the raw Boolean, which can be null and
     * would throw on unboxing.
     */
    public Boolean isCorrectValue()
    {
        return (correct!=null)&&(correct);
    }

    public void setCorrect(Boolean correct)
    {
        this.correct = correct;
    }

    public DateTime getLastUpdate()
    {
        return lastUpdate;
    }

    public void setLastUpdate(DateTime lastUpdate)
    {
        this.lastUpdate = lastUpdate;
    }

    public void setLastUpdate(Date date)
    {
        // A null date clears lastUpdate instead of failing in the DateTime constructor.
        this.lastUpdate = (date != null) ? new DateTime(date) : null;
    }

    public String getFeedbackText()
    {
        return feedbackText;
    }

    public void setFeedbackText(String feedbackText)
    {
        this.feedbackText = feedbackText;
    }

    public String getReference()
    {
        return reference;
    }

    public void setReference(String reference)
    {
        this.reference = reference;
    }

    /**
     * getText, the encrypted text in DB is decrypted here
     */
    public String getText()
    {
        // Passes this so the helper can decide decryption from the answer it belongs to; the raw
        // stored value is available through getEncryptedText.
        return ILPBookSettingsHelper.instance().decryptAnswerText_forAnswer(text, this);
    }

    /**
     * The encrypted text is returned as is in the object, encryption or decryption can be done elsewhere
     */
    public String getEncryptedText()
    {
        return text;
    }

    /**
     * setText - encrypted here an answer text before persisting it
     *
     * @param text
     * the decrypted text (in plain text)
     */
    public void setText(String text)
    {
        try
        {
            // if text is set and answerDeleted was checked
            // then the text is unmasked and answerDeleted must be replaced by false (except for crosswords)
            if (StringUtils.isNotBlank(text) && isAnswerDeleted())
            {
                // The question and exercise are dereferenced without null checks; any resulting
                // exception is caught below, logged, and the text is still encrypted and stored.
                if (getQuestion().getExercise().getExerciseType()!=ILPExercise.ExerciseType.EXERCISE_TYPE_CROSSWORD)
                {
                    setAnswerDeleted(false);
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Could not set answerDeleted to false in answer: "+this,e);
        }
        // Runs after the flag update, so the helper sees the answer with its new answerDeleted
        // value.
        this.text = ILPBookSettingsHelper.instance().encryptAnswerText_forAnswer(text, this);
    }

    /**
     * The encrypted text is set as is, encryption or decryption can be done elsewhere
     *
     * @param text
     */
    public void setEncryptedText(String text)
    {
        this.text = text;
    }

    public Integer getType()
    {
        return type;
    }

    public AnswerType getAnswerType()
    {
        // Returns null both when type is null and when it holds a code with no constant.
        return (type != null) ? AnswerType.get(type) : null;
    }

    public void setType(Integer type)
    {
        this.type = type;
    }

    public void setAnswerType(AnswerType type)
    {
        // A null argument throws NullPointerException; setType(null) is the way to clear the type.
        this.type = type.getCode();
    }

    public ILPQuestion getQuestion()
    {
        return question;
    }

    public void setQuestion(ILPQuestion question)
    {
        this.question = question;
    }

    public Float getAnswerTimeSecs()
    {
        return answerTimeSecs;
    }

    public void setAnswerTimeSecs(Float answerTimeSecs)
    {
        this.answerTimeSecs = answerTimeSecs;
    }

    public Float getEasyness()
    {
        return easyness;
    }

    public void setEasyness(Float easyness)
    {
        this.easyness = easyness;
    }

    public Float getRepetitionInDays()
    {
        return repetitionInDays;
    }

    public void setRepetitionInDays(Float repetitionInDays)
    {
        this.repetitionInDays = repetitionInDays;
    }

    public Float getScore()
    {
        return score;
    }

    public void setScore(Float score)
    {
        this.score = score;
    }

    public Integer getNumber()
    {
        return number;
    }

    public void setNumber(Integer number)
    {
        this.number = number;
    }

    public Boolean getAnswerDeleted()
    {
        return answerDeleted;
    }

    public Boolean isAnswerDeleted()
    {
        // Null counts as not deleted, so callers can test it without a null check.
        return (answerDeleted != null && answerDeleted);
    }

    public void setAnswerDeleted(Boolean answerDeleted)
    {
        this.answerDeleted = answerDeleted;
    }

    /**
     * If the answer text does not start with the question reference, the part of the text up to the first
     * occurrence of the separator is replaced by the question reference and the separator, and the answer is
     * updated in the database.
     *
     * @param separator
     */
    public void migrateAnswerReferenceInText(String separator)
    {
        // Works on the decrypted text; a blank text leaves both the object and the row untouched.
        String text = getText();
        if (StringUtils.isBlank(text))
        {
            return;
        }
        try
        {
            // Comparison is a plain prefix match on the question's reference; a null question or
            // reference throws and ends in the log line below without updating.
            if (!text.startsWith(getQuestion().getReference()))
            {
                String textSuffix = StringHelper.extractPostfixAfterFirstOccurrence(text, separator);
                // Goes through setText, so the new text is re-encrypted and a deleted,
                // non-crossword answer becomes undeleted before saving.
                setText(getQuestion().getReference()+separator+textSuffix);
                // Persists at once, unlike copyInto, which leaves saving to the caller.
                ILPPersistenceManager.instance().getAnswerDao().update(this);
            }
        }
        catch (Exception e)
        {
            logger.error("Could not replace question reference in answer text after edition migration. "+e);
        }

    }

    public ForeignCollection<ILPLink> getLinks()
    {
        if (links == null)
        {
            try
            {
                // The string must match the field name links for ORMLite to find it; the
                // collection is then refreshed from the database.
                ILPPersistenceManager.instance().getAnswerDao().assignEmptyForeignCollection(this, "links");
                links.refreshCollection();
            }
            catch (SQLException e)
            {
                logger.error("Could not create empty foreign collection for answer.links", e);
            }
        }
        // Can still be null when the SQLException above was logged, in which case addLinksObject
        // and removeLinksObject would throw.
        return links;
    }

    public void setLinks(ForeignCollection<ILPLink> links)
    {
        this.links = links;
    }

    public void addLinksObject(ILPLink value)
    {
        getLinks().add(value);
    }

    public void removeLinksObject(ILPLink value)
    {
        getLinks().remove(value);
    }

    public boolean hasLinks()
    {
        // Reads at most one element and does not create the collection when null; the iterator is
        // closed in finally so the database cursor is released, and any exception yields false.
        CloseableIterator<ILPLink> iterator=null;
        try
        {
            if (links==null) return false;
            iterator = links.closeableIterator();
            boolean next = iterator.hasNext();
            if (next) return true;
            else return false;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            if (iterator!=null)
            {
                try
                {
                    iterator.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    @Override
    public ForeignCollection<ILPSharing> getSharings()
    {
        // Same lazy assignment as getLinks, using the field name sharings, but a failure
        // additionally shows the message.internalError notice through the view helper.
        if (sharings == null)
        {
            try
            {
                ILPPersistenceManager.instance().getAnswerDao().assignEmptyForeignCollection(this, "sharings");
                sharings.refreshCollection();
            }
            catch (SQLException ex)
            {
                logger.error("Could not create empty foreign collection for sharings", ex);
                ILPBaseRegistry.instance().getViewHelper()
                        .displayNoticeCode("message.internalError");
            }
        }
        return sharings;
    }

    @Override
    public void addSharingsObject(ILPSharing value)
    {
        getSharings().add(value);
    }

    @Override
    public void removeSharingsObject(ILPSharing value)
    {
        getSharings().remove(value);
    }

    @Override
    public String toString()
    {
        // Used in log messages such as the one in setText; it shows the raw fields only, never the
        // text.
        return "ILPAnswer [reference="+reference+", type="+type+", number="+number+", pk="+pk+"]";
    }

    /**
     * The copyInto does not save the "this" or the destination "answer" in the db
     *
     * @param targetAnswer
     * @throws SQLException
     */
    public void copyInto(ILPAnswer targetAnswer) throws SQLException
    {
        // Reference, feedbackText, easyness and the question are not copied, so the target keeps
        // its own values for them.
        targetAnswer.setAnswerDeleted(getAnswerDeleted());
        targetAnswer.setAnswerTimeSecs(getAnswerTimeSecs());
        targetAnswer.setType(getType());
        targetAnswer.setCorrect(isCorrect());
        targetAnswer.setLastUpdate(getLastUpdate());
        targetAnswer.setNumber(getNumber());
        targetAnswer.setRepetitionInDays(getRepetitionInDays());
        targetAnswer.setScore(getScore());
        // Decrypts the source text and re-encrypts it for the target; since answerDeleted was
        // copied first, a non-blank text can reset it to false on the target unless the exercise
        // is a crossword.
        targetAnswer.setText(getText());

        // AnswerLink
        for (ILPLink link : getLinks())
        {
            // Returns null when the target's links collection is still null, so every link then
            // becomes a new row.
            ILPLink foundCopiedLink = targetAnswer.getLinkMatching(link.getLinkType(), link.getUrl(), link.getName(),
                    link.getFileReference());
            if (foundCopiedLink == null)
            {
                foundCopiedLink = new ILPLink();
                foundCopiedLink.setAnswer(targetAnswer);
            }
            link.copyInto(foundCopiedLink);

            if (foundCopiedLink.isInDatabase())
            {
                ILPPersistenceManager.instance().getLinkDao().update(foundCopiedLink);
            }
            else
            {
                ILPPersistenceManager.instance().getLinkDao().create(foundCopiedLink);
            }
        }

        // Sharing type
        targetAnswer.setSharingTypeEnum(getSharingTypeEnum());

    }

    /**
     * Returns the first loaded link whose type equals linkType and whose url, name and file
     * reference compare equal through StringHelper.isEquals, or null when links is null, nothing
     * matches or any exception occurs, such as a link with a null type.
     */
    public ILPLink getLinkMatching(ILPLink.LinkType linkType, String url, String name, String fileReference)
    {
        CloseableIterator<ILPLink> iterator=null;
        try
        {
            if (links==null) return null;
            iterator = links.closeableIterator();
            ILPLink aLink;
            while (iterator.hasNext())
            {
                aLink = iterator.next();
                // The nested ifs act as one condition: all four attributes must match.
                if (aLink.getLinkType().equals(linkType) && 
                    StringHelper.isEquals(aLink.getUrl(), url))
                    if (StringHelper.isEquals(aLink.getName(), name))
                    if (StringHelper.isEquals(aLink.getFileReference(), fileReference))
                    {
                        return aLink;
                    }
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (iterator!=null)
            {
                try
                {
                    iterator.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return null;
    }

}
