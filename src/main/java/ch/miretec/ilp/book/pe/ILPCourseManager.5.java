package ch.miretec.ilp.book.pe;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import org.apache.commons.lang3.StringUtils;

/**
 * Topic lookups for issues and courses. Each query goes through the shared persistence manager's
 * topic DAO. Most methods log SQL failures and rethrow them as PersistenceException; the
 * hidden-topic fetchers instead log and return an empty result.
 */
public class ILPCourseManager {

	static ILogger logger = ILPLogManager.getLogger(ILPCourseManager.class);

	public ILPPersistenceManager persistenceManager = ILPPersistenceManager.instance();

	////////////////////////////////////////////////////////////
	// MARK: - Fetching
	////////////////////////////////////////////////////////////

	private ILPTopic fetchTopicWithPageNumber_issue(String pageNumber, ILPIssueDef issue, boolean first) throws PersistenceException {
		final ILPPersistenceManager pm = persistenceManager;
		try {
			SelectArg pageNumberSelectArg = new SelectArg(pageNumber);
			List<ILPTopic> topics = pm.getTopicDao().queryBuilder().where().eq("ZPAGENUMBER", pageNumberSelectArg).and().eq("ZISSUE", issue.getPk())
			    .query();
			// When several topics share a page number, first or last refers to the order the
			// database returns them in, since this query has no ORDER BY.
			return first ? firstObject(topics) : lastObject(topics);
		} catch (Exception e) {
			String msg = ExceptionFormatter.formatMultiLine("Could not get topics matching pageNumber: " + pageNumber + " of issue: " + issue.getIssueId(), e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	public ILPTopic fetchFirstTopicWithPageNumber_course(String pageNumber, ILPCourseDef course) throws PersistenceException {
		return fetchTopicWithPageNumber_course(pageNumber, course, true);
	}

	@SuppressWarnings({ "unused" })
	private ILPTopic fetchLastTopicWithPageNumber_course(String pageNumber, ILPCourseDef course) throws PersistenceException {
		return fetchTopicWithPageNumber_course(pageNumber, course, false);
	}

	private ILPTopic fetchTopicWithPageNumber_course(String pageNumber, ILPCourseDef course, boolean first) throws PersistenceException {
		final ILPPersistenceManager pm = persistenceManager;
		try {
			QueryBuilder<ILPIssueDef, Integer> issueSubQuery = getIssueQueryBuilder(course);

			SelectArg pageNumberSelectArg = new SelectArg(pageNumber);
			// issueSubQuery.query() loads the course's issues first. The topic query then matches
			// against that list with IN.
			List<ILPTopic> topics = pm.getTopicDao().queryBuilder().where().eq("ZPAGENUMBER", pageNumberSelectArg).and().in("ZISSUE", issueSubQuery.query()).query();
			return first ? firstObject(topics) : lastObject(topics);
		} catch (Exception e) {
			String msg = ExceptionFormatter.formatMultiLine("Could not get topics matching pageNumber: " + pageNumber + "of course: " + course.getCourseId(), e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	public ILPTopic fetchTopicWithAccessPath_issue(String accessPath, ILPIssueDef issueDef) throws PersistenceException {
		try {
			if (issueDef == null) {
				logger.error("Issue may not be null");
				return null;
			}
			final ILPPersistenceManager pm = persistenceManager;
			final SelectArg accessPathSelectArg = new SelectArg();
			// or(2) joins the two clauses before it, so a topic whose ZTOPICDELETED is null counts
			// as not deleted. The and() calls that follow add the issue and access path to that
			// combined clause.
			Where<ILPTopic, Integer> where = pm.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().isNull("ZTOPICDELETED").eq("ZTOPICDELETED", false)
			    .or(2).and().eq("ZISSUE", issueDef.getPk()).and().eq("ZACCESSPATH", accessPathSelectArg);
			// The SelectArg is bound after the query is built and is read when query() runs. Its
			// value is passed as a parameter and is never spliced into the SQL.
			accessPathSelectArg.setValue(accessPath);
			List<ILPTopic> topics = pruneAliasTopics(where.query());
			ILPTopic topic = firstObjectWithWarning(topics);
			if (topic == null) {
				logger.warn("No topic found with accessPath: " + accessPath + ", issue: " + String.valueOf(issueDef));
			}
			return topic;
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatMultiLine("Could not get topic with accessPath: " + accessPath + " of issue: " + issueDef.getIssueId(), e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	public List<ILPTopic> fetchTopicsWithResource_issue(ILPResource resource, ILPIssueDef issue) throws PersistenceException {
		final ILPPersistenceManager pm = persistenceManager;
		try {
			return pm.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issue.getPk()).and().eq("ZRESOURCE", resource.getPk()).query();
		} catch (Exception e) {
			String msg = ExceptionFormatter.formatMultiLine("Could not get topics with resource: " + resource.getHref() + " of issue: " + issue.getIssueId(), e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	public ILPTopic fetchTopicWithResource_issue(ILPResource resource, ILPIssueDef issue) throws PersistenceException {
		try {
			List<ILPTopic> topics = fetchTopicsWithResource_issue(resource, issue);
			return firstObjectWithWarning(topics);
		} catch (Exception e) {
			String msg = ExceptionFormatter.formatMultiLine("Could not get topic with resource: " + resource.getHref() + " of issue: " + issue.getIssueId(), e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	public ILPTopic fetchTopicWithTitle_accessPath_tag_userTopic_issue(String title, String accessPath, String tag, Boolean userTopic, ILPIssueDef issue)
	    throws PersistenceException {
		try {
			final ILPPersistenceManager pm = persistenceManager;
			Where<ILPTopic, Integer> where = pm.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().isNull("ZTOPICDELETED").eq("ZTOPICDELETED", false).or(2)
			    .and().eq("ZISSUE", issue.getPk());
			// If title, accessPath and tag are all blank, null is returned, so that an issue-only
			// query does not pick an arbitrary topic. userTopic alone is not enough to run the
			// search.
			if (StringUtils.isBlank(title) && StringUtils.isBlank(accessPath) && StringUtils.isBlank(tag)) {
				return null;
			}
			if (StringUtils.isNotBlank(title)) {
				final SelectArg titleSelectArg = new SelectArg();
				where.and().eq("ZTITLE", titleSelectArg);
				titleSelectArg.setValue(title);
			}
			// A null userTopic leaves the user-topic flag out of the filter.
			if (userTopic != null) {
				where.and().eq("ZUSERTOPIC", userTopic);
			}
			if (StringUtils.isNotBlank(accessPath)) {
				final SelectArg accessPathSelectArg = new SelectArg();
				where.and().eq("ZACCESSPATH", accessPathSelectArg);
				accessPathSelectArg.setValue(accessPath);
			}
			if (StringUtils.isNotBlank(tag)) {
				final SelectArg tagSelectArg = new SelectArg();
				where.and().eq("ZTAG", tagSelectArg);
				tagSelectArg.setValue(tag);
			}
			List<ILPTopic> topics = where.query();
			ILPTopic firstObject = firstObjectWithWarning(topics);
			return firstObject;
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatMultiLine("Could not get topic with title: " + title + ", accessPath: " + accessPath + ", tag: " + tag
			    + ", userTopic: " + userTopic + " of issue: " + issue.getIssueId(), e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	public List<ILPTopic> prepareFetchedResultsControllerWithTopicsOfIssue_sectionKeyPath_likeTitle(ILPIssueDef issue, final String sectionKeyPath, String title)
	    throws PersistenceException {
		List<ILPTopic> topics = fetchTopicsContainingInTitle_issue(title, issue);
		return topics;
	}

	private List<ILPTopic> fetchTopicsHavingTitlePrefix_issue(String prefix, ILPIssueDef def) throws PersistenceException {
		// The caller's text is used as a LIKE pattern, so any "%" or "_" in it also acts as a
		// wildcard.
		return fetchTopicsLikeTitle_issue(prefix + "%", def);
	}

	public List<ILPTopic> fetchTopicsContainingInTitle_issue(String similarTitle, ILPIssueDef def) throws PersistenceException {
		return fetchTopicsLikeTitle_issue("%" + similarTitle + "%", def);
	}

	private List<ILPTopic> fetchTopicsLikeTitle_issue(String likeTitle, ILPIssueDef def) throws PersistenceException {
		final ILPPersistenceManager pm = persistenceManager;
		try {
			SelectArg titleSelectArg = new SelectArg();
			Where<ILPTopic, Integer> where = pm.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where().eq("ZISSUE", def.getPk()).and().like("ZTITLE", titleSelectArg);
			titleSelectArg.setValue(likeTitle);
			return where.query();
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatMultiLine("Could not get topics of issue: " + def.getIssueId() + " like title: " + likeTitle, e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	/**
	 * Returns the only match, or, among several matches, the first one whose title equals the
	 * input exactly. If there is no exact match, it returns the first match when
	 * returnFirstOnMultipleTopics is set, and null otherwise.
	 */
	public ILPTopic fetchTopicWithSimilarTitle_minLength_searchWithLike_returnFirstOnMultiple_issue_course(String title, int minLengthOfWords, boolean searchWithLike,
	    boolean returnFirstOnMultipleTopics, ILPIssueDef def, ILPCourseDef course) throws PersistenceException {
		ILPTopic topic;
		List<ILPTopic> topics = fetchTopicsWithSimilarTitle_minLength_searchWithLike_issue_course(title, minLengthOfWords, searchWithLike, def, course);
		if (topics.size() == 1) {
			topic = topics.get(0);
		} else if (topics.size() > 1) {
			topic = null;
			for (ILPTopic t : topics) {
				if (title.equals(t.getTitle())) {
					topic = t;
					break;
				}
			}
			if (topic != null) {
				return topic;
			}
			if (returnFirstOnMultipleTopics) {
				String msg = String.format(Locale.ENGLISH, "Found %d matches on title: %s, returning first: %s", topics.size(), title, topics.get(0));
				logger.warn(msg);
				return topics.get(0);
			} else {
				String msg = String.format(Locale.ENGLISH, "Found %d matches on title: %s, ignoring", topics.size(), title);
				logger.warn(msg);
			}
		} else {
			topic = null;
		}
		return topic;
	}

	/**
	 * Searches with a title that is cut down step by step and returns the first non-empty result,
	 * so longer matches win over shorter ones. A null or empty title returns null. If every step
	 * finds nothing, the last empty list is returned. A non-null issue limits the search to that
	 * issue; otherwise the course is searched.
	 */
	public List<ILPTopic> fetchTopicsWithSimilarTitle_minLength_searchWithLike_issue_course(String title, int minLength, boolean searchWithLike, ILPIssueDef def,
	    ILPCourseDef course) throws PersistenceException {
		List<ILPTopic> topics = null;
		if (title == null || title.length() == 0) {
			return topics;
		}
		String[] words;
		if (searchWithLike) {
			words = title.split(" ");
		} else {
			words = new String[] { title };
		}
		// maxDiff is the most characters cut from the end of each word. A positive minLength
		// allows cuts down to that length on the shortest word. A negative minLength allows
		// exactly that many cuts, so -2 gives 2.
		int maxDiff = 0;
		if (minLength > 0) {
			// Short.MAX_VALUE only serves as a start value above any real word length. An empty
			// word, such as one from a double space, makes the shortest length 0.
			int shortestWord = Short.MAX_VALUE;
			for (String word : words) {
				if (shortestWord > word.length()) {
					shortestWord = word.length();
				}
			}
			maxDiff = shortestWord - minLength;
		} else if (minLength < 0) {
			maxDiff -= minLength;
		}
		// If the shortest word is already below minLength, the search runs once, as an exact match
		// on the whole title.
		if (maxDiff < 0) {
			searchWithLike = false;
			maxDiff = 0;
		}
		// Worked example: "Basic Java" with minLength 3 and LIKE search. The shortest word is 4,
		// so maxDiff is 1. The patterns tried are "Basic% Java%" and then "Basi% Jav%". Each one
		// gets a further "%" when it is used as a prefix.
		for (int toRemove = 0; toRemove <= maxDiff; toRemove++) {
			StringBuilder searchTitle = new StringBuilder(title.length());
			for (String word : words) {
				// A word no longer than the cut is dropped from the pattern entirely, and is not
				// shortened to nothing.
				if (word.length() > toRemove) {
					searchTitle.append(word.substring(0, word.length() - toRemove));
					if (searchWithLike) {
						searchTitle.append("% ");  
					} else {
						searchTitle.append(" ");
					}
				}
			}
			// Removes the separator after the last word, so the pattern does not end in a space.
			if (searchTitle.length() > 0 && searchTitle.charAt(searchTitle.length() - 1) == ' ') {
				searchTitle.deleteCharAt(searchTitle.length() - 1);
			}
			if (searchWithLike) {
				if (def != null) {
					topics = fetchTopicsHavingTitlePrefix_issue(searchTitle.toString(), def);
				} else {
					topics = fetchTopicsHavingTitlePrefix_course(searchTitle.toString(), course);
				}
			} else {
				if (def != null) {
					topics = fetchTopicsMatchingTitle_issue(searchTitle.toString(), def);
				} else {
					topics = fetchTopicsMatchingTitle_course(searchTitle.toString(), course);
				}
			}
			if (topics.size() >= 1) {
				return topics;
			}
		}
		return topics;
	}

	@SuppressWarnings("unused")
	private ILPTopic fetchTopicWithSimilarTitle_minLength_searchWithLike_issue(String title, int minLength, boolean searchWithLike, ILPIssueDef def)
	    throws PersistenceException {
		String[] words;
		if (searchWithLike) {
			words = title.split(" ");
		} else {
			words = new String[] { title };
		}
		int maxLength = 0;
		for (String word : words) {
			maxLength = Math.max(maxLength, word.length());
		}
		// This search runs from the longest word down to minLength, unlike the public search,
		// which uses the shortest word. It returns the first match of the first pattern that finds
		// anything.
		for (int toRemove = 0; toRemove <= maxLength - minLength; toRemove++) {
			StringBuffer searchTitle = new StringBuffer(title.length());
			for (String word : words) {
				if (word.length() > toRemove) {
					searchTitle.append(word.substring(0, word.length() - toRemove));
					if (searchWithLike) {
						searchTitle.append("% ");
					} else {
						searchTitle.append(" ");
					}
				}
			}
			if (searchTitle.length() > 0 && searchTitle.charAt(searchTitle.length() - 1) == ' ') {
				searchTitle.delete(searchTitle.length() - 1, searchTitle.length());
			}
			List<ILPTopic> topics;
			if (searchWithLike) {
				topics = fetchTopicsHavingTitlePrefix_issue(searchTitle.toString(), def);
			} else {
				topics = fetchTopicsMatchingTitle_issue(searchTitle.toString(), def);
			}
			if (topics.size() > 0) {
				if (topics.size() > 1) {
					logger.debug(String.format(Locale.ENGLISH, "Found %d matches on title: %s with searchString: %s, returning first: %s", topics.size(), title,
					    searchTitle, topics.get(0).getTitle()));
				}
				return topics.get(0);
			}
		}
		return null;
	}

	private List<ILPTopic> fetchTopicsMatchingTitle_course(String title, ILPCourseDef course) throws PersistenceException {
		final ILPPersistenceManager pm = persistenceManager;
		try {
			QueryBuilder<ILPIssueDef, Integer> issueSubQuery = getIssueQueryBuilder(course);
			SelectArg titleSelectArg = new SelectArg();
			Where<ILPTopic, Integer> where = pm.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where().eq("ZTITLE", titleSelectArg).and().in("ZISSUE", issueSubQuery.query());
			titleSelectArg.setValue(title);
			return where.query();
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatMultiLine("Could not get topics matching title: " + title + "of course: " + course.getCourseId(), e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	private List<ILPTopic> fetchTopicsHavingTitlePrefix_course(String prefix, ILPCourseDef course) throws PersistenceException {
		final ILPPersistenceManager pm = persistenceManager;
		try {
			QueryBuilder<ILPIssueDef, Integer> issueSubQuery = getIssueQueryBuilder(course);
			SelectArg titleSelectArg = new SelectArg();
			Where<ILPTopic, Integer> where = pm.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where().like("ZTITLE", titleSelectArg).and()
			    .in("ZISSUE", issueSubQuery.query());
			// This method adds the trailing "%" itself, so callers pass a bare prefix.
			titleSelectArg.setValue(prefix + "%");
			return where.query();
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatMultiLine("Could not get topics having title prefix: " + prefix + "of course: " + course.getCourseId(), e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	public List<ILPTopic> fetchTopicsMatchingTitle_issue(String title, ILPIssueDef def) throws PersistenceException {
		final ILPPersistenceManager pm = persistenceManager;
		try {
			SelectArg titleSelectArg = new SelectArg();
			Where<ILPTopic, Integer> where = pm.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where().eq("ZISSUE", def.getPk()).and().eq("ZTITLE", titleSelectArg);
			titleSelectArg.setValue(title);
			return where.query();
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatMultiLine("Could not get topics of issue: " + def.getIssueId() + " with title: " + title, e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	public List<ILPTopic> fetchTopicsFromIssue_level_firstLetter(ILPIssueDef issue, int level, String firstLetter) throws PersistenceException {
		final ILPPersistenceManager pm = persistenceManager;
		try {
			SelectArg firstLetterSelectArg = new SelectArg(firstLetter);
			return pm.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issue.getPk()).and().eq("ZLEVEL", level).and().eq("ZTITLEFIRSTLETTER", firstLetterSelectArg).query();
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatMultiLine("Could not get topics with level: " + level + ", firstLetter: " + firstLetter + " from issue: " + issue, e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	public List<ILPTopic> fetchTopicsFromIssue_level(ILPIssueDef issue, int level) throws PersistenceException {
		final ILPPersistenceManager pm = persistenceManager;
		try {
			// Deleted and hidden topics are left out, and a null flag counts as false. Topics
			// without a title are also left out.
			List<ILPTopic> list = pm.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().isNull("ZTOPICDELETED").eq("ZTOPICDELETED", false).or(2).and().isNull("ZHIDDEN").eq("ZHIDDEN", false)
			    .or(2).and().eq("ZISSUE", issue.getPk()).and().eq("ZLEVEL", level).and().isNotNull("ZTITLE").query();
			return list;
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatMultiLine("Could not get topics with level: " + level + " from issue: " + issue, e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	/**
	 * Errors are only logged. The caller gets null, the same as when no hidden topic exists.
	 */
	public ILPTopic fetchTopicFromIssueHidden(ILPIssueDef issue) {
		final ILPPersistenceManager pm = persistenceManager;
		try {
			List<ILPTopic> topics;
			topics = pm.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZHIDDEN", true).and().eq("ZISSUE", issue.getPk()).query();
			ILPTopic hiddenTopic = firstObjectWithWarning(topics);
			return hiddenTopic;
		} catch (Exception e) {
			logger.error("Could not fetch hidden topic of issue: " + issue, e);
			return null;
		}
	}

	public List<ILPTopic> fetchChildTopicsOfTopic(ILPTopic parent, boolean fetchHiddenTopics) throws PersistenceException {
		final ILPPersistenceManager pm = persistenceManager;
		try {
			// A null ZHIDDEN always passes. Otherwise ZHIDDEN must equal fetchHiddenTopics, so
			// passing true returns only hidden children, not all of them.
			List<ILPTopic> childTopics = pm.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().isNull("ZTOPICDELETED").eq("ZTOPICDELETED", false).or(2).and()
			    .isNull("ZHIDDEN").eq("ZHIDDEN", fetchHiddenTopics).or(2).and().eq("ZISSUE", parent.getIssue().getPk()).and().eq("ZPARENT", parent.getPk()).and().isNotNull("ZTITLE")
			    .query();

			// The rows are sorted again in memory because ZORDER alone cannot place user topics or
			// subOrder ties. At equal order, user topics come after the others. Between two user
			// topics, subOrder decides. Between two non-user topics, a null subOrder sorts first.
			childTopics.sort(new Comparator<ILPTopic>() {
				@Override
				public int compare(ILPTopic lhs, ILPTopic rhs) {
					try {
						if (!Objects.equals(lhs.getOrder(), rhs.getOrder())) {
							return lhs.getOrder().compareTo(rhs.getOrder());
						}
						if (lhs.isUserTopic() && rhs.isUserTopic()) {
							return lhs.getSubOrder().compareTo(rhs.getSubOrder());
						} else if (lhs.isUserTopic()) {
							return 1;
						} else if (rhs.isUserTopic()) {
							return -1;
						} else {
							if (lhs.getSubOrder() != null && rhs.getSubOrder() != null) {
								return lhs.getSubOrder().compareTo(rhs.getSubOrder());
							} else if (lhs.getSubOrder() != null && rhs.getSubOrder() == null) {
								return 1;
							} else {
								return -1;
							}
						}
					} catch (Exception e) {
						logger.warn("Could not compare topics: " + lhs + " and: " + rhs, e);
						return -1;
					}
				}
			});
			return childTopics;
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatMultiLine("Could not get child topics from: " + parent, e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	/**
	 * Walks forward from the topic's order through consecutive hidden siblings on the same level.
	 * It stops at the first order that has no topic, has a different level, or is not hidden. From
	 * each hidden sibling it collects the visible children.
	 */
	public List<ILPTopic> fetchChildTopicsOfHiddenSiblingsOfTopic(ILPTopic topic) throws PersistenceException {
		try {
			List<ILPTopic> childTopics = new ArrayList<ILPTopic>();
			int order = topic.getOrder();
			Integer subOrder = topic.getSubOrder();
			while (true) {
				order++;
				ILPTopic sibling = fetchTopicWithOrder_subOrder_level_issue(order, subOrder, topic.getLevel(), topic.getIssue());
				// First tries the topic's own subOrder, then falls back to a sibling without a
				// subOrder.
				if (sibling == null) {
					sibling = fetchTopicWithOrder_subOrder_level_issue(order, null, topic.getLevel(), topic.getIssue());
				}
				if (sibling == null || sibling.getLevel() != topic.getLevel() || !sibling.isHidden()) {
					return childTopics;
				}

				for (ILPTopic child : sibling.getChildren()) {
					if (!child.isHidden()) {
						// A child is kept if its access path contains the topic's access path. It
						// is also kept if either path is null.
						if (child.getAccessPath() == null || topic.getAccessPath() == null || child.getAccessPath().contains(topic.getAccessPath())) {
							childTopics.add(child);
						}
					}
				}
			}
		} catch (Exception e) {
			String msg = ExceptionFormatter.formatMultiLine("Could not get child topics of hidden siblings from: " + topic, e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	/**
	 * Errors are only logged and an empty list is returned, so callers cannot tell a failure from
	 * having no hidden topics.
	 */
	public List<ILPTopic> fetchHiddenTopicsFromParentTopic(ILPTopic fromParentTopic) {
		final ILPPersistenceManager pm = persistenceManager;
		try {
			List<ILPTopic> hiddenTopics = pm.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZPARENT", fromParentTopic.getPk()).and()
			    .eq("ZHIDDEN", true).query();
			return hiddenTopics;
		} catch (Exception e) {
			logger.error("Could not fetch hidden topics from parentTopic: " + fromParentTopic, e);
			return new ArrayList<ILPTopic>();
		}
	}
}
