/*
 * Represents one search hit: the search text, the matched word and sentence, position and counts,
 * and a primary key whose table is chosen by the result location. getModel uses the location to
 * pick the DAO and load the record, and getCourse and getExercise walk from that record to a
 * course or an exercise. getTopic and getNote query their own tables with the key directly.
 * formatTextDetailAsHtml highlights the search text in the matching sentence, and getLikelihood
 * compares the matched word with the search text.
 */
package ch.miretec.ilp.book.search;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSScanner;
import ch.miretec.ilp.base.he.StringLevenshtein;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import java.sql.SQLException;
import java.util.Locale;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ILPSearchItem {
	private static ILogger logger = ILPLogManager.getLogger(ILPSearchItem.class);

	public enum SearchTarget {
		SearchTargetTopic,
		SearchTargetExercise,
		SearchTargetNote;
	}

	public enum SearchResultLocation {
		SearchResultLocationUndefined, SearchResultLocationTopicText, SearchResultLocationExerciseText, SearchResultLocationAnswerUserText, SearchResultLocationAnswerSharedText, SearchResultLocationNoteTitle, SearchResultLocationNoteText

	}

	private String searchText;

	/**
	 * Primary key of the record holding the match; the table it belongs to depends on location,
	 * even though getTopicID and setTopicID expose it under a topic name.
	 */
	private Integer pk;

	private int positionInPlainText;

	private String matchingSentenceInPlainText;

	private int occurrenceNumber;

	private int numberOfMatches;

	private SearchResultLocation location;

	private String matchingWord;

	/**
	 * Set only through setResultType; neither constructor assigns it.
	 */
	private SearchTarget resultType;

	public ILPSearchItem() {

	}

	/**
	 * The int topic argument is boxed into pk, so items built here always have a non-null pk; the
	 * no-argument constructor leaves pk and location null, and getModel then returns null.
	 */
	public ILPSearchItem(String searchText,
			int positionInPlainText, String matchingSentenceInPlainText,
			int occurrenceNumber, int numberOfMatches, int topic, SearchResultLocation location,
			String aMatchingWord) {
		this.initWithSearchText_positionInPlainText_matchingSentenceInPlainText_occurrenceNumber_numberOfMatches_topicID(
						searchText, positionInPlainText,
						matchingSentenceInPlainText, occurrenceNumber,
						numberOfMatches, topic, location, aMatchingWord);
	}

	public void initWithSearchText_positionInPlainText_matchingSentenceInPlainText_occurrenceNumber_numberOfMatches_topicID(
			String searchText, int positionInPlainText,
			String matchingSentenceInPlainText, int occurrenceNumber,
			int numberOfMatches, Integer topic, SearchResultLocation location,
			String aMatchingWord) {
		this.searchText = searchText;
		this.positionInPlainText = positionInPlainText;
		this.matchingSentenceInPlainText = matchingSentenceInPlainText;
		this.occurrenceNumber = occurrenceNumber;
		this.numberOfMatches = numberOfMatches;
		this.pk = topic;
		this.location = location;
		this.matchingWord = aMatchingWord;
	}

	/**
	 * Topics, exercises and notes are followed through their issue to the course; answer records
	 * and a null model reach the warning and return null.
	 */
	public ILPCourseDef getCourse() {
		AbstractCoreDataModel coreDataModel = getModel();
		if (coreDataModel instanceof ILPTopic) {
			return ((ILPTopic) coreDataModel).getIssue().getCourse();
		} else {
			if (coreDataModel instanceof ILPExercise) {
				return ((ILPExercise) coreDataModel).getIssue().getCourse();
			} else {
				if (coreDataModel instanceof ILPNote) {
					return ((ILPNote) coreDataModel).getIssue().getCourse();
				}
			}
		}

		logger.warn("Could not get course of model: " + coreDataModel);
		return null;

	}

	/**
	 * Looks pk up in the topic table without checking location, so the result is the hit's topic
	 * only for topic text items; a SQLException is logged and null returned.
	 */
	public ILPTopic getTopic() {
		if (pk != null) {
			try {
				return ILPPersistenceManager.instance().getTopicDao().queryForId(pk);
			} catch (SQLException e) {
				logger.error("Could not get topic with pk: " + pk, e);
			}
		}

		return null;
	}

	/**
	 * An exercise record is returned itself, and an answer is followed through its question to its
	 * exercise; topics, notes and a null model give null.
	 */
	public ILPExercise getExercise() {
		AbstractCoreDataModel coreDataModel = getModel();
		if (coreDataModel instanceof ILPExercise) {
			return (ILPExercise) coreDataModel;
		} else {
			if (coreDataModel instanceof ILPAnswer) {
				return ((ILPAnswer) coreDataModel).getQuestion().getExercise();
			} else {
				if (coreDataModel instanceof ILPQuestion) {
					return ((ILPQuestion) coreDataModel).getExercise();
				}
			}
		}
		return null;
	}

	/**
	 * Like getTopic, this queries the note table with pk whatever the location is.
	 */
	public ILPNote getNote() {
		if (pk != null) {
			try {
				return ILPPersistenceManager
						.instance().getNoteDao().queryForId(pk);
			} catch (SQLException e) {
				logger.error("Could not get note with pk: "
						+ pk, e);
			}
		}

		return null;
	}

	/**
	 * Null can come from a null pk, an undefined or null location, or a logged SQLException, so a
	 * null result alone does not tell which case occurred.
	 */
	public AbstractCoreDataModel getModel() {
		// the location decides which table the pk refers to
		if (pk != null) {
			try {
				if (SearchResultLocation.SearchResultLocationTopicText == this.location) {
					return (AbstractCoreDataModel) ILPPersistenceManager
							.instance().getTopicDao().queryForId(pk);
				} else {
					if (SearchResultLocation.SearchResultLocationExerciseText == this.location) {
						return (AbstractCoreDataModel) ILPPersistenceManager
								.instance().getExerciseDao().queryForId(pk);
					} else {
						if (SearchResultLocation.SearchResultLocationAnswerUserText == this.location
								|| SearchResultLocation.SearchResultLocationAnswerSharedText == this.location) {
							return (AbstractCoreDataModel) ILPPersistenceManager
									.instance().getAnswerDao().queryForId(pk);
						} else if (SearchResultLocation.SearchResultLocationNoteText == this.location
								|| SearchResultLocation.SearchResultLocationNoteTitle == this.location) {
							return (AbstractCoreDataModel) ILPPersistenceManager
									.instance().getNoteDao().queryForId(pk);
						}
					}
				}
			} catch (SQLException e) {
				logger.error("Could not fetch model with PK: " + pk, e);
			}
		}
		return null;

	}

	public void setResultLocation(SearchResultLocation location) {
		this.location = location;
	}

	public boolean isTopicSearchItem() {
		return SearchResultLocation.SearchResultLocationTopicText == this.location;
	}

	/**
	 * A new StringLevenshtein is made on each call, and its result is returned unchanged.
	 */
	public float getLikelihood() {
		return new StringLevenshtein().compareDifferenceWithString(matchingWord, searchText);
	}

	/**
	 * Wraps the matching sentence in a paragraph and puts each occurrence of the search text in a
	 * span with class pResultMatch.
	 */
	public String formatTextDetailAsHtml() {
		StringBuffer resultBuffer = new StringBuffer(150);
		resultBuffer.append(String.format(Locale.ENGLISH, "<p>"));
		// should be enough for a line :-)
		NSScanner scanner = NSScanner.scannerWithString(matchingSentenceInPlainText);
		// Starts as the whole sentence so that it is written out even if no match is highlighted;
		// after each match it becomes the tail after the scan location.
		String remainder = matchingSentenceInPlainText;

		while (!scanner.isAtEnd()) {
			// Fresh wrappers on each pass keep text from an earlier match from being appended
			// again.
			NSScanner.StringWrapper wrapper = new NSScanner.StringWrapper();
			NSScanner.StringWrapper textBeforeMatch = new NSScanner.StringWrapper();

			// The search text is first tried at the current position; only if that fails is the
			// text up to it scanned into textBeforeMatch before the match is taken, so
			// textBeforeMatch is left unset in the first case, hence the null check.
			if (scanner.scanString_intoString(getSearchText(), wrapper)
			||
			(
			scanner.scanUpToString_intoString(getSearchText(), textBeforeMatch)
			&&
			scanner.scanString_intoString(getSearchText(), wrapper))
							) {
				// wrap the text before the match and highlight the match itself
				if(textBeforeMatch.stringValue != null) {
					resultBuffer.append(textBeforeMatch.stringValue);
				}
				resultBuffer.append("<span class=\"pResultMatch\">");
				resultBuffer.append(wrapper.stringValue);
				resultBuffer.append("</span>");
				// and cut our string
				remainder = scanner.string().substring(scanner.scanLocation());
			}
		}
		// now add the remainder we got
		if(remainder != null) {
			// The text after the last match is appended unhighlighted.
			resultBuffer.append(remainder);
		}

		resultBuffer.append("</p>");

		return resultBuffer.toString();
	}

	/**
	 * Returns pk whatever the location is, so it is a topic ID only for topic text items.
	 */
	public Integer getTopicID() {
		return pk;
	}

	public void setTopicID(Integer topic) {
		this.pk = topic;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public int getPositionInPlainText() {
		return positionInPlainText;
	}

	public void setPositionInPlainText(int positionInPlainText) {
		this.positionInPlainText = positionInPlainText;
	}

	public String getMatchingSentenceInPlainText() {
		return matchingSentenceInPlainText;
	}

	public void setMatchingSentenceInPlainText(
			String matchingSentenceInPlainText) {
		this.matchingSentenceInPlainText = matchingSentenceInPlainText;
	}

	public int getOccurrenceNumber() {
		return occurrenceNumber;
	}

	public void setOccurrenceNumber(int occurrenceNumber) {
		this.occurrenceNumber = occurrenceNumber;

	}

	public int getNumberOfMatches() {
		return numberOfMatches;
	}

	public void setNumberOfMatches(int numberOfMatches) {
		this.numberOfMatches = numberOfMatches;
	}

	public SearchResultLocation getLocation() {
		return location;
	}

	public String getMatchingWord() {
		return matchingWord;
	}

	public void setMatchingWord(String matchingWord) {
		this.matchingWord = matchingWord;
	}

	public Integer getPk() {
		return pk;
	}

	public SearchTarget getResultType() {
		return resultType;
	}

	public void setResultType(SearchTarget resultType) {
		this.resultType = resultType;
	}

	@Override
	public String toString() {
		// Includes only searchText and pk, with pk shown under the label topicID.
		return new ToStringBuilder(this).append("searchText", searchText).append("topicID", pk)
				.toString();
	}

}
