package ch.miretec.ilp.book.pe;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class ILPCourseManager {

	static ILogger logger = ILPLogManager.getLogger(ILPCourseManager.class);

	/**
	 * #singleton
	 */
	private static ILPCourseManager instance = new ILPCourseManager();

	/**
	 * Shared persistence manager, which provides every DAO used below.
	 */
	public ILPPersistenceManager persistenceManager = ILPPersistenceManager.instance();


	/**
	 * Counts resources of this issue that are still at the asset-server location. A null issue
	 * counts as 0 without querying.
	 */
	public long countResourcesAvailableForDownloadOfIssue(ILPIssueDef issue) throws PersistenceException {
		
		if (issue == null) return 0;
		
		try {
			QueryBuilder<ILPResource, Integer> qs = persistenceManager.getResourceDao().queryBuilder();
			// Makes the prepared statement a COUNT query, which countOf requires.
			qs.setCountOf(true);
			Where where = qs.where();
			where 
				.eq("ZISSUE", issue.getPk()).and()
				.eq("ZRESOURCELOCATION", ILPResource.ResourceLocation.RESOURCE_LOCATION_ASSET_SERVER.getCode());
			
			return persistenceManager.getResourceDao().countOf(qs.prepare());
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not count downloadable resources of issue: "+issue.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * Counts across all issues of the course, taking resources at either the asset-server or the
	 * media-edit-server location. The per-issue count above checks the asset server only. A null
	 * course counts as 0.
	 */
	public long countResourcesAvailableForDownloadOfCourse(ILPCourseDef course) throws PersistenceException {
		
		if (course == null) return 0;
		
		try {
			// The course's issues are fetched first, and that list is the IN filter on ZISSUE.
			QueryBuilder<ILPIssueDef, Integer> issueQB = getIssueQueryBuilder(course);
			
			QueryBuilder<ILPResource, Integer> qs = persistenceManager.getResourceDao().queryBuilder();
			qs.setCountOf(true);
			Where where = qs.where();
			where 
				.in("ZRESOURCELOCATION", ILPResource.ResourceLocation.RESOURCE_LOCATION_ASSET_SERVER.getCode(),ILPResource.ResourceLocation.RESOURCE_LOCATION_MEDIA_EDIT_SERVER.getCode()).and()
				.in("ZISSUE", issueQB.query());
			
			return persistenceManager.getResourceDao().countOf(qs.prepare());
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not count downloadable resources of course: "+course.getCourseId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * Counts resources of this issue that are at the local asset location. A null issue counts as
	 * 0.
	 */
	public long countResourcesAlreadyDownloadedOfIssue(ILPIssueDef issue) throws PersistenceException {
		
		if (issue == null) return 0;
		
		try {
			QueryBuilder<ILPResource, Integer> qs = persistenceManager.getResourceDao().queryBuilder();
			qs.setCountOf(true);
			Where where = qs.where();
			where 
				.eq("ZISSUE", issue.getPk()).and()
				.eq("ZRESOURCELOCATION", ILPResource.ResourceLocation.RESOURCE_LOCATION_ASSET_LOCAL.getCode());
			
			return persistenceManager.getResourceDao().countOf(qs.prepare());
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not count downloadable resources of issue: "+issue.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * Same local-location count as the per-issue variant, across every issue of the course.
	 */
	public long countResourcesAlreadyDownloadedOfCourse(ILPCourseDef course) throws PersistenceException {
		
		if (course == null) return 0;
		
		try {
			QueryBuilder<ILPIssueDef, Integer> issueQB = getIssueQueryBuilder(course);
			
			QueryBuilder<ILPResource, Integer> qs = persistenceManager.getResourceDao().queryBuilder();
			qs.setCountOf(true);
			Where where = qs.where();
			where 
				.in("ZISSUE", issueQB.query()).and()
				.eq("ZRESOURCELOCATION", ILPResource.ResourceLocation.RESOURCE_LOCATION_ASSET_LOCAL.getCode());
			
			return persistenceManager.getResourceDao().countOf(qs.prepare());
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not count downloadable resources of course: "+course.getCourseId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	public void cleanDuplicateResources(ILPIssueDef issue) {
		
		try {
			// The cleanup depends on this list being sorted by identifier, so that equal
			// identifiers sit next to each other; with any other order, duplicates would be
			// missed.
			List<ILPResource> sortedResources = instance().fetchAllResourcesWithMediaTypeOrderedByIdentifier_issue(issue, "text/html");
			List<ILPResource> duplicates = new ArrayList<ILPResource>();
			// duplicates holds the current run of resources that share one identifier. A run is
			// only handled when a resource with a different identifier arrives.
			for(ILPResource res : sortedResources) {
				// The identifier still matches the run's first element, so this resource joins the
				// run and nothing is deleted yet.
				if (duplicates.size() > 0 && duplicates.get(0).getIdentifier().equals(res.getIdentifier())) {
					duplicates.add(res);
					continue;
				} else if (duplicates.size() > 1) {
					// keep the last duplicate that has a topic, otherwise the last one
					ILPResource last = null;
					for(ILPResource res2 : duplicates) {
						if (res2.getTopic() != null) last = res2;
					}
					if (last == null) {
						last = duplicates.get(duplicates.size() - 1);
					}
					// Every member of the run except the one kept is deleted, one delete call per
					// resource.
					for(ILPResource res2 : duplicates) {
						if (res2 != last) {
							logger.warn("Resource seems to be a duplicate, deleting: "+res2);
							persistenceManager.getResourceDao().delete(res2);
						}
					}
				}
				// A new run starts with the resource whose identifier broke the previous one.
				duplicates.clear();
				duplicates.add(res);
			}
		} catch(Exception e) {
			String message = String.format(Locale.ENGLISH, "Could not cleanDuplicateResources with Issue: %s , Exception: %s", issue, e.getMessage());
			logger.error(message, e);
		}

		// This runs whether or not the cleanup above succeeded or threw.
		issue.setResources(null);
	}

	
	public ILPLink createLink(ILPLink.LinkType type, String name) throws SQLException {
		ILPLink link = new ILPLink();
		link.setLinkType(type);
		link.setName(name);
		link.setCreationDate(DateTime.now());
		persistenceManager.getLinkDao().create(link);
		return link;
	}
	
	
	public ILPLink fetchLinkByPk(String pk) {
		try {
			QueryBuilder<ILPLink, Integer> qb = persistenceManager.getLinkDao().queryBuilder();
			Where<ILPLink, Integer> where = qb.where();
			where.eq("Z_PK", Integer.valueOf(pk));
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch ILPLink with pk: " + pk, e);
		}
		return null;
	}
	
	/**
	 * Matches links with this URL that belong either to an editable-HTML topic of the issue or to
	 * an answer of any question in the issue.
	 */
	public List<ILPLink> fetchLinksOnUserTopicsWithURL_inIssue(String url, ILPIssueDef issue) {
		
		List<ILPLink> links = null;
		
		try {
			QueryBuilder<ILPTopic, Integer> subQBTopics = getTopicQueryBuilderForIssue(issue, ILPTopic.TopicType.TOPIC_TYPE_EDITABLE_HTML);
			QueryBuilder<ILPQuestion, Integer> subQBQuestions = getQuestionQueryBuilderForIssue(issue, null);
			// Answers are loaded into a list here, while topics stay a subquery.
			List<ILPAnswer> answers = persistenceManager.getAnswerDao().queryBuilder().where().in("ZQUESTION", subQBQuestions).query();

			QueryBuilder<ILPLink, Integer> qb = persistenceManager.getLinkDao().queryBuilder();
			Where<ILPLink, Integer> where = qb.where();
			where.eq("ZURL", url).and();
			where.or(
					where.in("ZTOPIC", subQBTopics), 
					where.in("ZANSWER", answers));

			links = where.query();
			
		} catch (Exception e) {}
		
		return links;
	}

	/**
	 * On an SQL error this logs without the exception and returns null.
	 */
	public ILPLink fetchLinkByFileReference(String fileReference) {
		try {
			return firstObjectWithWarning(persistenceManager.getLinkDao().queryBuilder().where()
					.eq("ZFILEREFERENCE", fileReference).query());
		} catch(SQLException e) {
			logger.error("Could not fetch link with reference: " + fileReference);
		}
		return null;
	}

	/**
	 * Returns null rather than an empty list when the query fails.
	 */
	public List<ILPLink> fetchLinksByLocalStoreItemKey(String localStoreItemKey) {
		try {
			return persistenceManager.getLinkDao().queryBuilder().where()
					.eq("ZLOCALSTOREITEMKEY", localStoreItemKey).query();
		} catch(SQLException e) {
			logger.error("Could not fetch lins with localStoreItemKey: " + localStoreItemKey);
		}
		return null;
	}


	/**
	 * Selects only Z_PK, so the builder can serve as an IN subquery over the issue's topic notes.
	 */
	private QueryBuilder<ILPNote, Integer> getNoteOnTopicQueryBuilderForIssue(
			ILPIssueDef issue) throws PersistenceException {
		QueryBuilder<ILPNote, Integer> qbNoteOnTopic = persistenceManager.getNoteDao().queryBuilder();
		qbNoteOnTopic.selectColumns("Z_PK");
		try {
			QueryBuilder<ILPTopic, Integer> qbTopic = getTopicQueryBuilderForIssue(issue, null);
			qbNoteOnTopic.where().in("ZTOPIC", qbTopic);
		} catch (SQLException e) {
			throw new PersistenceException("Could not query topic notes of issue: "+issue, e);
		}
		
		return qbNoteOnTopic;
	}

	/**
	 * Selects only Z_PK, so the builder can serve as an IN subquery over the issue's exercise
	 * notes.
	 */
	private QueryBuilder<ILPNote, Integer> getNoteOnExerciseQueryBuilderForIssue(ILPIssueDef issue) throws PersistenceException {
		QueryBuilder<ILPNote, Integer> qbNoteOnExercise = persistenceManager.getNoteDao().queryBuilder();
		qbNoteOnExercise.selectColumns("Z_PK");
		try {
			QueryBuilder<ILPExercise, Integer> qbExercise = getExerciseQueryBuilder(issue, null);
			qbNoteOnExercise.where().in("ZEXERCISE", qbExercise);
		} catch (SQLException e) {
			throw new PersistenceException("Could not query exercise notes of issue: "+issue, e);
		}
		
		return qbNoteOnExercise;
	
	}


	/**
	 * Several notes may share a key; the one with the lowest access path is returned.
	 */
	public ILPNote fetchNoteWithKey(String key) throws PersistenceException {
		try {
			QueryBuilder<ILPNote, Integer> qb = persistenceManager.getNoteDao().queryBuilder();
			Where<ILPNote, Integer> where = qb.orderBy("ZACCESSPATH", true).where();
			where.eq("ZKEY", key);
			return firstObject(where.query());
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get note with key: "+key, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * Orders by access path although Z_PK selects at most one row.
	 */
	public ILPNote fetchNoteWithPk(int pk) throws PersistenceException {
		try {
			QueryBuilder<ILPNote, Integer> qb = persistenceManager.getNoteDao().queryBuilder();
			Where<ILPNote, Integer> where = qb.orderBy("ZACCESSPATH", true).where();
			where.eq("Z_PK", pk);
			return firstObject(where.query());
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get note with key: "+pk, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	
	/**
	 * Topic notes are looked up on the topic an alias points to, so an alias and its target share
	 * the same notes.
	 */
	public ILPNote fetchNoteFromTopic_key(ILPTopic topic, String key) throws PersistenceException {
		if (topic.isAliasTopic()) {
			topic = topic.getAliasFor();
		}
		try {
			QueryBuilder<ILPNote, Integer> qb = persistenceManager.getNoteDao().queryBuilder();
			Where<ILPNote, Integer> where = qb.orderBy("ZACCESSPATH", true).where();
			where.eq("ZTOPIC", topic.getPk()).and().eq("ZKEY", key);
			return firstObjectWithWarning(where.query());
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get note with key: "+key+" of topic: "+topic.getTitle(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	public ILPNote fetchNoteFromExercise_key(ILPExercise exercise, String key) throws PersistenceException {
		try {
			QueryBuilder<ILPNote, Integer> qb = persistenceManager.getNoteDao().queryBuilder();
			Where<ILPNote, Integer> where = qb.orderBy("ZACCESSPATH", true).where();
			where.eq("ZEXERCISE", exercise.getPk()).and().eq("ZKEY", key);
			return firstObjectWithWarning(where.query());
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get note with key: "+key+" of exercise: "+exercise.getTitle(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	public List<ILPNote> fetchNotesFromTopic_accessPath_type_title(ILPTopic topic, String accessPath, ILPNote.NoteType type, String title) throws PersistenceException {
		List<ILPNote> notes = new ArrayList<ILPNote>();
		
		// A blank access path returns an empty list without querying.
		if (StringUtils.isBlank(accessPath)) {
			return notes;
		}
		
		try {
			if (topic.isAliasTopic()) {
				topic = topic.getAliasFor();
			}
			QueryBuilder<ILPNote, Integer> qb = persistenceManager.getNoteDao().queryBuilder();
			// Newest first by last update, so the single-note variants below return the most
			// recently updated match.
			Where where = qb.orderBy("ZLASTUPDATE", false).where();
			where.eq("ZTOPIC", topic.getPk()).and().eq("ZACCESSPATH", accessPath);
			// A null type or NOTE_TYPE_UNDEFINED leaves the type unfiltered, and a null title
			// leaves the title unfiltered.
			if (type != null & type != ILPNote.NoteType.NOTE_TYPE_UNDEFINED) {
				where.and().eq("ZTYPE", type.getCode());
			}
			if (title != null) {
				where.and().eq("ZTITLE", title);
			}
			List<ILPNote> allNotes = where.query();
			for(ILPNote note : allNotes) {
				// Only an explicit true deletion flag hides a note; a null flag counts as not
				// deleted.
				if (note.getNoteDeleted() != null && note.getNoteDeleted().equals(true)) {
					// Don't show deleted notes...
					continue;
				} else {
					notes.add(note);
				}
			}
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get notes with accesspath: "+accessPath+", type: "+type+" of topic: "+topic.getTitle(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}

		return notes;
	}

	/**
	 * Same as the titled variant with the title left unfiltered.
	 */
	public List<ILPNote> fetchNotesFromTopic_accessPath_type(ILPTopic topic, String accessPath, ILPNote.NoteType type) throws PersistenceException {
		return fetchNotesFromTopic_accessPath_type_title(topic, accessPath, type, null);
	}

	/**
	 * Returns the newest matching non-deleted note, or null when there is none.
	 */
	public ILPNote fetchNoteFromTopic_accessPath_type(ILPTopic topic, String accessPath, ILPNote.NoteType type) throws PersistenceException {
		return fetchNoteFromTopic_accessPath_type_title(topic, accessPath, type, null);
	}

	public ILPNote fetchNoteFromTopic_accessPath_type_title(ILPTopic topic, String accessPath, ILPNote.NoteType type, String title) throws PersistenceException {

		List<ILPNote> notes = fetchNotesFromTopic_accessPath_type_title(topic, accessPath, type, title);
		if (notes != null && notes.size() > 0) return notes.get(0);
		return null;
	}

	/**
	 * Returns the newest matching non-deleted note, or null for a blank access path or no match.
	 */
	public ILPNote fetchNoteFromExercise_accessPath_type(ILPExercise exercise, String accessPath, ILPNote.NoteType type) throws PersistenceException {

		List<ILPNote> notes = fetchNotesFromExercise_accessPath_type(exercise, accessPath, type);
		if (notes != null && notes.size() > 0) return notes.get(0);
		return null;
	}

	public List<ILPNote> fetchNotesFromExercise_accessPath_type(ILPExercise exercise,
			String accessPath, ILPNote.NoteType type) throws PersistenceException {
		List<ILPNote> notes = new ArrayList<ILPNote>();
		
		// Unlike the topic variant, a blank access path yields null here, not an empty list. The
		// single-note caller above checks for null.
		if (StringUtils.isBlank(accessPath)) {
			return null;
		}
		
		try {
			QueryBuilder<ILPNote, Integer> qb = persistenceManager.getNoteDao().queryBuilder();
			Where where = qb.orderBy("ZLASTUPDATE", false).where();
			where.eq("ZEXERCISE", exercise.getPk()).and().eq("ZACCESSPATH", accessPath);
			if (type != null && type != ILPNote.NoteType.NOTE_TYPE_UNDEFINED) {
				where.and().eq("ZTYPE", type.getCode());
			}
			List<ILPNote> allNotes = where.query();
			for(ILPNote note : allNotes) {
				if (note.getNoteDeleted() != null && note.getNoteDeleted().equals(true)) {
					// Don't show deleted notes...
					continue;
				} else {
					notes.add(note);
				}
			}
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get notes with accesspath: "+accessPath+", type: "+type+" of topic: "+exercise.getTitle(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}

		return notes;		
	}

	public List<ILPNote> fetchNotesFromTopic_containingAccessPath_type(ILPTopic topic, String accessPath, ILPNote.NoteType type) throws PersistenceException {
		try {
			if (topic.isAliasTopic()) {
				topic = topic.getAliasFor();
			}
			QueryBuilder<ILPNote, Integer> qb = persistenceManager.getNoteDao().queryBuilder();
			Where where = qb.orderBy("ZACCESSPATH", true).where();
			where.eq("ZTOPIC", topic.getPk()).and().like("ZACCESSPATH", "%"+accessPath+"%");
			if (type != null & type != ILPNote.NoteType.NOTE_TYPE_UNDEFINED) {
				where.and().eq("ZTYPE", type.getCode());
			}
			List<ILPNote> notes= where.query();
			pruneDeletedNotes(notes);
			return notes;
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get notes with accesspath: "+accessPath+", type: "+type+" of topic: "+topic.getTitle(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
		
	}

	public List<ILPNote> fetchNotesFromTopic_text_type(ILPTopic topic, String text, ILPNote.NoteType type) throws PersistenceException {
		
		try {
			if (topic.isAliasTopic()) {
				topic = topic.getAliasFor();
			}
			QueryBuilder<ILPNote, Integer> qb = persistenceManager.getNoteDao().queryBuilder();
			Where where = qb.orderBy("ZACCESSPATH", true).where();
			where.eq("ZTOPIC", topic.getPk()).and().eq("ZTEXT", text);
			if (type != null & type != ILPNote.NoteType.NOTE_TYPE_UNDEFINED) {
				where.and().eq("ZTYPE", type.getCode());
			}
			// Unlike the sibling queries, deleted notes are not pruned from this result.
			return where.query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get notes with text: "+text+", type: "+type+" of topic: "+topic.getTitle(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * Sorts by key, ascending.
	 */
	public List<ILPNote> fetchAllNotesFromTopic_type(ILPTopic topic, ILPNote.NoteType type) throws PersistenceException {
		return fetchAllNotesFromTopic_type_sortBy(topic, type, "ZKEY");
	}
	
	public List<ILPNote> fetchAllNotesFromTopic_except_type(ILPTopic topic, ILPNote.NoteType type) throws PersistenceException {
		
		try {
			// A null topic yields an empty list, not an exception.
			if (topic == null) return new ArrayList<ILPNote>();
			if (topic.isAliasTopic()) {
				topic = topic.getAliasFor();
			}
			QueryBuilder<ILPNote, Integer> qb = persistenceManager.getNoteDao().queryBuilder();
			Where where = qb.orderBy("ZKEY", true).where();
			where.eq("ZTOPIC", topic.getPk()).and().ne("ZTYPE", type.getCode());
			List<ILPNote> notes = where.query();
			pruneDeletedNotes(notes);
			return notes;
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get notes with type: "+type+" of topic: "+topic.getTitle(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	public List<ILPNote> fetchAllNotesFromTopic_type_sortBy(ILPTopic topic, ILPNote.NoteType type, String sortBy) throws PersistenceException {
		
		try {
			if (topic == null) return new ArrayList<ILPNote>();
			if (topic.isAliasTopic()) {
				topic = topic.getAliasFor();
			}
			QueryBuilder<ILPNote, Integer> qb = persistenceManager.getNoteDao().queryBuilder();
			// sortBy is used as a column name and always sorts ascending.
			Where where = qb.orderBy(sortBy, true).where();
			where.eq("ZTOPIC", topic.getPk());
			if (type != null & type != ILPNote.NoteType.NOTE_TYPE_UNDEFINED) {
				where.and().eq("ZTYPE", type.getCode());
			}
			List<ILPNote> notes = where.query();
			pruneDeletedNotes(notes);
			return notes;
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get notes with type: "+type+" of topic: "+topic.getTitle(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}
	
	public List<ILPNote> fetchAllNotesFromExercise_except_type(ILPExercise exercise, ILPNote.NoteType type) throws PersistenceException {
		
		try {
			// A null exercise yields an empty list; otherwise type must be non-null.
			if (exercise == null) return new ArrayList<ILPNote>();
			QueryBuilder<ILPNote, Integer> qb = persistenceManager.getNoteDao().queryBuilder();
			Where where = qb.orderBy("ZKEY", true).where();
			where.eq("ZEXERCISE", exercise.getPk()).and().ne("ZTYPE", type.getCode());
			List<ILPNote> notes = where.query();
			pruneDeletedNotes(notes);
			return notes;
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get notes with type: "+type+" of exercise: "+exercise.getTitle(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	public List<ILPNote> fetchAllNotesFromExercise_type_sortBy(ILPExercise exercise, ILPNote.NoteType type, String sortBy) throws PersistenceException {
		
		try {
			if (exercise == null) return new ArrayList<ILPNote>();
			QueryBuilder<ILPNote, Integer> qb = persistenceManager.getNoteDao().queryBuilder();
			Where where = qb.orderBy(sortBy, true).where();
			where.eq("ZEXERCISE", exercise.getPk());
			if (type != null & type != ILPNote.NoteType.NOTE_TYPE_UNDEFINED) {
				where.and().eq("ZTYPE", type.getCode());
			}
			List<ILPNote> notes = where.query();
			pruneDeletedNotes(notes);
			return notes;
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get notes with type: "+type+" of topic: "+exercise.getTitle(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	public List<ILPNote> fetchAllNotesFromExercise_type(ILPExercise exercise, ILPNote.NoteType type) throws PersistenceException {
		
		try {
			if (exercise == null) return new ArrayList<ILPNote>();
			QueryBuilder<ILPNote, Integer> qb = persistenceManager.getNoteDao().queryBuilder();
			Where where = qb.orderBy("ZKEY", true).where();
			where.eq("ZEXERCISE", exercise.getPk());
			if (type != null & type != ILPNote.NoteType.NOTE_TYPE_UNDEFINED) {
				where.and().eq("ZTYPE", type.getCode());
			}
			List<ILPNote> notes = where.query();
			pruneDeletedNotes(notes);
			return notes;
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get notes with type: "+type+" of exercise: "+exercise.getTitle(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}


}
