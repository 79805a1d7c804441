package ch.miretec.ilp.book.pe;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTransientAggregatedNote;
import ch.miretec.ilp.book.mo.SharingModel;
import ch.miretec.ilp.book.search.ILPAnnotationPresentationStyle;
import ch.miretec.ilp.book.search.ILPAnnotationSettingsFilter;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class ILPCourseManager {

	static ILogger logger = ILPLogManager.getLogger(ILPCourseManager.class);
	
	public ILPPersistenceManager persistenceManager = ILPPersistenceManager.instance();
	
	private static ILPCourseManager instance = new ILPCourseManager();
		
///////////////////////////////////////////////////////////////////////////////
///////  NOTES
///////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Fetch all notes of the given type that have a presentation style,
	 * without the notes marked as deleted.
	 * 
	 * @param type note type to fetch
	 * @return list with notes
	 */
	public List<ILPNote> fetchAllNotesFromType(ILPNote.NoteType type) throws PersistenceException {
        List<ILPNote> notes = new ArrayList<ILPNote>();
        try {
			Where<ILPNote, Integer> where = persistenceManager.getNoteDao().queryBuilder().where();
			where.eq("ZTYPE", type.getCode());
			where.and().isNotNull("ZPRESENTATIONSTYLE");
			notes = where.query();
            pruneDeletedNotes(notes);
		} catch (SQLException e) {
			String msg = "Could not fetch notes of type: " + type;
			logger.error(msg, e);
            throw new PersistenceException(msg, e);
		}
		return notes;
	}

    public List<ILPTransientAggregatedNote> fetchTransientTopicNotesFromIssueWithFilter(final ILPIssueDef issueDef, final List<ILPNote.AnnotationColor> colors, final List<ILPNote.ContentType> contentTypes, final List<ILPNote.NoteType> noteTypes, final boolean showChecked, final boolean showNotChecked, final boolean showShared, final boolean showReceived, final String searchText) {
        QueryBuilder<ILPNote, Integer> builder = persistenceManager.getNoteDao().queryBuilder();
        // Only these columns are loaded, so the returned notes are partial; title and text
        // matching below refreshes each note first.
        builder.selectColumns("ZTOPIC", "ZTITLE", "ZCOLORINDEX", "ZCONTENTTYPE", "ZPRESENTATIONSTYLE", "ZTYPE");

        List<Integer> topics = new ArrayList<Integer>();
        for (ILPTopic topic : issueDef.getTopics()) {
            topics.add(topic.getPk());
        }
        try {
            return fetchTransientNotesFromIssueWithFilter(builder.where().in("ZTOPIC", topics.toArray()), colors, contentTypes, noteTypes, showChecked, showNotChecked, showShared, showReceived, searchText);
        }
        catch (Exception e) {
            logger.error("Could not query for transient topic notes, reason: ", e);
        }

        return new ArrayList<ILPTransientAggregatedNote>();
    }

    public List<ILPTransientAggregatedNote> fetchTransientTopicNotesFromCourseWithFilter(final ILPCourseDef courseDef, final ILPAnnotationSettingsFilter filter) {
        QueryBuilder<ILPNote, Integer> builder = persistenceManager.getNoteDao().queryBuilder();
        builder.selectColumns("ZTOPIC", "ZTITLE", "ZCOLORINDEX", "ZCONTENTTYPE", "ZPRESENTATIONSTYLE", "ZTYPE");

        List<Integer> topics = new ArrayList<Integer>();
        for (ILPIssueDef issueDef : courseDef.getIssues()) {
            for (ILPTopic topic : issueDef.getTopics()) {
                topics.add(topic.getPk());
            }
        }

        try {
            return fetchTransientNotesFromIssueWithFilter(builder.where().in("ZTOPIC", topics.toArray()), filter.getShowColors(), filter.getShowContentTypes(), filter.getShowNoteTypes(), filter.isShowChecked(), filter.isShowUnchecked(), filter.isShowShared(), filter.isShowReceived(), filter.getSearchText());
        }
        catch (Exception e) {
            logger.error("Could not query for transient topic notes, reason: ", e);
        }

        return new ArrayList<ILPTransientAggregatedNote>();
    }

    public List<ILPTransientAggregatedNote> fetchTransientExerciseNotesFromIssueWithFilter(final ILPIssueDef issueDef, final List<ILPNote.AnnotationColor> colors, final List<ILPNote.ContentType> contentTypes, final List<ILPNote.NoteType> noteTypes, final boolean showChecked, final boolean showNotChecked, final boolean showShared, final boolean showReceived, final ILPExercise.ExerciseGroup selectedGroup, final String searchText) {
        try {
            QueryBuilder<ILPNote, Integer> builder = persistenceManager.getNoteDao().queryBuilder();
            builder.selectColumns("ZEXERCISE", "ZTITLE", "ZCOLORINDEX", "ZCONTENTTYPE", "ZPRESENTATIONSTYLE", "ZTYPE");

            List<Integer> exercises = new ArrayList<Integer>();
            for (ILPExercise exercise : instance().fetchExercisesFromIssue_exerciseGroup(issueDef, selectedGroup)) {
                exercises.add(exercise.getPk());
            }

            return fetchTransientNotesFromIssueWithFilter(builder.where().in("ZEXERCISE", exercises.toArray()), colors, contentTypes, noteTypes, showChecked, showNotChecked, showShared, showReceived, searchText);
        }
        catch (Exception e) {
            logger.error("Could not query for transient exercise notes, reason: ", e);
        }

        return new ArrayList<ILPTransientAggregatedNote>();
    }

    public List<ILPTransientAggregatedNote> fetchTransientExerciseNotesFromCourseWithFilter(final ILPCourseDef courseDef, final ILPAnnotationSettingsFilter filter) {
        try {
            QueryBuilder<ILPNote, Integer> builder = persistenceManager.getNoteDao().queryBuilder();
            builder.selectColumns("ZEXERCISE", "ZTITLE", "ZCOLORINDEX", "ZCONTENTTYPE", "ZPRESENTATIONSTYLE", "ZTYPE");

            List<Integer> exercises = new ArrayList<Integer>();
            for (ILPIssueDef issueDef : courseDef.getIssues()) {
                for (ILPExercise exercise : issueDef.getExercises()) {
                    exercises.add(exercise.getPk());
                }
            }

            return fetchTransientNotesFromIssueWithFilter(builder.where().in("ZEXERCISE", exercises.toArray()), filter.getShowColors(), filter.getShowContentTypes(), filter.getShowNoteTypes(), filter.isShowChecked(), filter.isShowUnchecked(), filter.isShowShared(), filter.isShowReceived(), filter.getSearchText());
        }
        catch (Exception e) {
            logger.error("Could not query for transient exercise notes, reason: ", e);
        }

        return new ArrayList<ILPTransientAggregatedNote>();
    }

    /**
     * The where must already hold exactly one clause, the scope restriction, since the clause
     * counter below starts from it. Any exception is only logged and returns the notes aggregated
     * so far, which may be a partial list.
     */
    private List<ILPTransientAggregatedNote> fetchTransientNotesFromIssueWithFilter(final Where<ILPNote, Integer> where, final List<ILPNote.AnnotationColor> colors, final List<ILPNote.ContentType> contentTypes, final List<ILPNote.NoteType> noteTypes, final boolean showChecked, final boolean showNotChecked, final boolean showShared, final boolean showReceived, final String searchText) {
        List<ILPTransientAggregatedNote> transientNotes = new ArrayList<ILPTransientAggregatedNote>();

        // An empty type list returns before any clause is added to the passed where.
        if (noteTypes == null || noteTypes.isEmpty()) {
            // no note types specified means no note can match
            return transientNotes;
        }

        try {
            // A note with no color index always passes. An empty or null color list leaves only
            // uncolored notes, not all notes.
            if (colors != null && colors.size() > 0) {
                Integer[] colorsArray = new Integer[colors.size()];
                for (int i = 0; i < colors.size(); i++) {
                    colorsArray[i] = colors.get(i).getCode();
                }
                where.in("ZCOLORINDEX", colorsArray).or().isNull("ZCOLORINDEX");
            }
            else {
                where.isNull("ZCOLORINDEX");
            }

            // Same rule as for colors: a null content type always matches, and an empty list keeps
            // only those.
            if (contentTypes != null && contentTypes.size() > 0) {
                Integer[] contentTypesArray = new Integer[contentTypes.size()];
                for (int i = 0; i < contentTypes.size(); i++) {
                    contentTypesArray[i] = contentTypes.get(i).getCode();
                }
                where.in("ZCONTENTTYPE", contentTypesArray).or().isNull("ZCONTENTTYPE");
            }
            else {
                where.isNull("ZCONTENTTYPE");
            }

            // Counts the clauses already pushed onto the where: the caller's ZTOPIC or ZEXERCISE
            // IN clause, the color clause and the content-type clause. Each clause added below
            // must add one, because the final and(n) joins exactly that many. With every filter
            // set: 3 + type + checked + sharing = 6, plus the deleted clause = 7.
            int and = 3;
            if (noteTypes != null && noteTypes.size() > 0) {
                List<String> typesList = new ArrayList<String>();
                for (int i = 0; i < noteTypes.size(); i++) {
                    if (noteTypes.get(i) != ILPNote.NoteType.NOTE_TYPE_EDITABLE_FIELD) {
                        typesList.add(noteTypes.get(i).getCode());
                    }
                }
                // An editable-field note only matches when its ZTEXT is not empty. All other
                // selected types match by type alone, joined by OR into one clause.
                if (noteTypes.contains(ILPNote.NoteType.NOTE_TYPE_EDITABLE_FIELD)) {
                    where.or(where.in("ZTYPE", typesList.toArray(new String[typesList.size()])), where.eq("ZTYPE", ILPNote.NoteType.NOTE_TYPE_EDITABLE_FIELD.getCode()).and().ne("ZTEXT", ""));
                }
                else {
                    where.in("ZTYPE", typesList);
                }
                and += 1;
            }

            // If both checked and unchecked are shown, no clause is added and the counter stays
            // unchanged. Notes with a null ZCHECKED pass every variant.
            if (showChecked && !showNotChecked) {
                where.isNull("ZCHECKED").or().eq("ZCHECKED", true);
                and += 1;
            }
            else if (!showChecked && showNotChecked) {
                where.isNull("ZCHECKED").or().eq("ZCHECKED", false);
                and += 1;
            }
            else if (!showChecked && !showNotChecked) {
                where.isNull("ZCHECKED");
                and += 1;
            }

            // Shared takes precedence: if both flags are set, only sent notes are shown and
            // received ones are dropped.
            if (showShared) {
                where.eq("ZSHARINGTYPE", SharingModel.SharingType.SHARING_TYPE_SENT.getCode());
                and += 1;
            }
            else if (showReceived) {
                where.eq("ZSHARINGTYPE", SharingModel.SharingType.SHARING_TYPE_RECEIVED.getCode());
                and += 1;
            }

            // join the collected filter clauses with AND
            where.ne("ZNOTEDELETED", true).or().isNull("ZNOTEDELETED");
            where.and(and + 1);

            // This clause is counted by the "+ 1" in the and() below, not by the counter. A null
            // ZNOTEDELETED counts as not deleted.
            List<ILPNote> notes = where.query();
            ilpTopicNotesIterator:
            for (ILPNote note : notes) {
                // The text search runs in memory, case-insensitively, on the title or the text. It
                // needs the full row, since the query loaded only the selected columns.
                if (searchText != null && !searchText.isEmpty()) {
                    ILPPersistenceManager.instance().refreshNote(note);
                    boolean skipNote = true;
                    if (note.getTitle() != null && StringUtils.containsIgnoreCase(note.getTitle(), searchText)) {
                        skipNote = false;
                    }
                    if (note.getText() != null && StringUtils.containsIgnoreCase(note.getText(), searchText)) {
                        skipNote = false;
                    }
                    if (skipNote) {
                        continue;
                    }
                }

                // Notes are merged into the first aggregate with the same topic or exercise pk and
                // the same type. Otherwise they start a new aggregate, and side notes always do.
                // This scan is linear per note.
                for (ILPTransientAggregatedNote agNote : transientNotes) {
                    if (note.getNoteType() == ILPNote.NoteType.NOTE_TYPE_SIDENOTE) {
                        // Side notes are never aggregated
                    }
                    else if (note.getTopic() != null && agNote.getModelPk() == note.getTopic().getPk() && agNote.getType() == note.getNoteType() && !note.isDeleted()) {
                        agNote.aggregateNote(note);
                        continue ilpTopicNotesIterator;
                    }
                    else if (note.getExercise() != null && agNote.getModelPk() == note.getExercise().getPk() && agNote.getType() == note.getNoteType() && !note.isDeleted()) {
                        agNote.aggregateNote(note);
                        continue ilpTopicNotesIterator;
                    }
                }
                transientNotes.add(new ILPTransientAggregatedNote(note));
            }
        }
        catch (Exception e) {
            logger.error("Could not query constricted notes from issue, reason: ", e);
        }

        return transientNotes;
    }

	/**
	 * Counts the topic and exercise notes of the issue that were
	 * modified after the given date.
	 * 
	 * @param issue
	 * @param modifiedAfter
	 * @return number of notes, 0 if issue or date is null
	 * @throws PersistenceException 
	 */
	public long countNotesOfIssueModifiedAfter(ILPIssueDef issue, DateTime modifiedAfter) throws PersistenceException {
		// Returns 0 for a null issue or date before any query. Only then does the catch block read
		// the issue id.
		long count = 0;
		try {
			if (issue == null || modifiedAfter == null) {
				return 0;
			}
			
			// STEP 1 - NOTES FROM TOPICS
			QueryBuilder<ILPTopic, Integer> issueTopicIds = getTopicQueryBuilderForIssue(issue, null);
			QueryBuilder<ILPNote, Integer> queryBuilder1 = persistenceManager.getNoteDao().queryBuilder();
			queryBuilder1.setCountOf(true);
			Where<ILPNote, Integer> where = queryBuilder1.where();
			where.in("ZTOPIC", issueTopicIds).and().gt("ZLASTUPDATE", modifiedAfter);
			
			// Topic notes and exercise notes are counted by two separate queries and then summed.
			count = persistenceManager.getNoteDao().countOf(queryBuilder1.prepare());
			
			// STEP 2 - NOTES FROM EXERCISES
			QueryBuilder<ILPExercise, Integer> issueExerciseIds = getExerciseQueryBuilderForIssue(issue, null);
			QueryBuilder<ILPNote, Integer> queryBuilder2 = persistenceManager.getNoteDao().queryBuilder();
			queryBuilder2.setCountOf(true);
			Where<ILPNote, Integer> where2 = queryBuilder2.where();
			where2.in("ZEXERCISE", issueExerciseIds).and().gt("ZLASTUPDATE", modifiedAfter);

			count += persistenceManager.getNoteDao().countOf(queryBuilder2.prepare());
		} catch (SQLException ex) {
			String msg = ExceptionFormatter.formatMultiLine("Could not count notes of issue: " + issue.getIssueId(), ex);
			logger.error(msg, ex);
            throw new PersistenceException(msg, ex);
		}
		return count;
	}

	
	public ILPNote createNoteForTopic_accessPath_type_key_contentType(ILPTopic topic, String accessPath, ILPNote.NoteType type, String key, ILPAnnotationPresentationStyle presentationStyle, ILPNote.ContentType contentType) throws SQLException {
		// An alias topic is resolved, so the note is stored on the topic it stands for.
		topic = topic.isAliasTopic() ? topic.getAliasFor() : topic;
        ILPNote note = new ILPNote();
		note.setAccessPath(accessPath);
		note.setNoteType(type);
		note.setKey(key);
		note.setTopic(topic);
		if (contentType != null) {
			note.setContentTypeEnum(contentType);
		}
		if (presentationStyle != null) {
			note.setAnnotationPresentationStyle(presentationStyle);	
		}
		persistenceManager.getNoteDao().create(note);
		return note;		
	}

	/**
	 * Unlike the topic variant, no alias resolution takes place here.
	 */
	public ILPNote createNoteForExercise_accessPath_type_key_contentType(ILPExercise exercise, String accessPath, ILPNote.NoteType type, String key, ILPAnnotationPresentationStyle presentationStyle, ILPNote.ContentType contentType) throws SQLException {
        ILPNote note = new ILPNote();
		note.setAccessPath(accessPath);
		note.setNoteType(type);
		note.setKey(key);
		note.setExercise(exercise);
		if (contentType != null) {
			note.setContentTypeEnum(contentType);	
		}
		if (presentationStyle != null) {
			note.setAnnotationPresentationStyle(presentationStyle);	
		}
		persistenceManager.getNoteDao().create(note);
		return note;		
	}

	/**
	 * Fetches the summary note of the first topic of the issue, creating
	 * a pinned one if it does not exist yet.
	 * 
	 * @param issue
	 * @return the summary note, null if the issue has no first topic
	 * @throws PersistenceException 
	 */
	public SharingModel fetchOrCreateSummaryForIssue(ILPIssueDef issue)
			throws PersistenceException, SQLException {
		ILPNote summary = null;
		String accessPath = "/Summary";
		ILPNote.NoteType noteType = ILPNote.NoteType.NOTE_TYPE_SUMMARY;
		
		// The summary always lives on the issue's topic with order 1, under the fixed access path
		// "/Summary". A newly created one is pinned.
		ILPTopic topic = fetchFirstTopicWithOrder_issue(1, issue);
		if (topic == null) {
			return null;
		} else {
			summary = fetchNoteFromTopic_accessPath_type(topic, accessPath, noteType);
			if (summary == null) {
				// Topic has no summary => create
				ILPAnnotationPresentationStyle presentationStyle = new ILPAnnotationPresentationStyle();
				presentationStyle.setPinned(true);
				summary = createNoteForTopic_accessPath_type_key_contentType(topic, accessPath, noteType, null, presentationStyle, null);
			} else
				return summary;
		}
		return summary;
	}
	
	/**
	 * Get notes without the ones marked as deleted
	 * 
	 * @param issue
	 * @param type
	 * @return list of notes
	 * @throws PersistenceException
	 */
	public List<ILPNote> prepareFetchedResultsControllerWithPrunedNotesForIssue_type(ILPIssueDef issue, ILPNote.NoteType type) throws PersistenceException {
		return prepareFetchedResultsControllerWithNotesForIssue_colors_checked_type(issue, null, null, type, true);
	}

	/**
	 * @see prepareFetchedResultsControllerWithNotesForIssue_colors_checked_type
	 * 
	 * Get notes
	 * 
	 * @param issue
	 * @param type
	 * @return list of notes
	 * @throws PersistenceException
	 */
	public List<ILPNote> prepareFetchedResultsControllerWithNotesForIssue_type(ILPIssueDef issue, ILPNote.NoteType type) throws PersistenceException {
		return prepareFetchedResultsControllerWithNotesForIssue_colors_checked_type(issue, null, null, type, false);
	}
		
	/**
	 * Topic notes come first, each sorted by topic and node index, followed by the exercise notes.
	 * The combined list is not sorted as a whole.
	 */
	public List<ILPNote> prepareFetchedResultsControllerWithNotesForIssue_colors_checked_type(ILPIssueDef issue, List<ILPNote.AnnotationColor> colors, Boolean checked, ILPNote.NoteType type, boolean removeDeletedNotes) throws PersistenceException {
		QueryBuilder<ILPTopic, Integer> issueTopicIds = getTopicQueryBuilderForIssue(issue, null);
		List<ILPNote> notes = prepareFetchedResultsControllerWithNotesWithQueryBuilder_colors_checked_type(issueTopicIds, null, colors, checked, type, removeDeletedNotes);
		QueryBuilder<ILPExercise, Integer> issueExerciseIds = getExerciseQueryBuilderForIssue(issue, null);
		notes.addAll(prepareFetchedResultsControllerWithNotesWithQueryBuilder_colors_checked_type(null, issueExerciseIds, colors, checked, type, removeDeletedNotes));
		return notes;
	}
	
	/**
	 * Fetch the notes of a course having one of the colors of 'colors' and
	 * optional the checked status.
	 * 
	 * @param course
	 * @return list of notes
	 */
	public List<ILPNote> prepareFetchedResultsControllerWithNotesForCourse_colors_checked_type(ILPCourseDef course, List<ILPNote.AnnotationColor> colors, Boolean checked, ILPNote.NoteType type, boolean removeDeletedNotes) throws PersistenceException {
		QueryBuilder<ILPTopic, Integer> courseTopicIds = getTopicQueryBuilderForCourse(course, null);
		List<ILPNote> notes = prepareFetchedResultsControllerWithNotesWithQueryBuilder_colors_checked_type(courseTopicIds, null, colors, checked, type, removeDeletedNotes);
		QueryBuilder<ILPExercise, Integer> courseExerciseIds = getExerciseQueryBuilderForCourse(course, null);		
		notes.addAll(prepareFetchedResultsControllerWithNotesWithQueryBuilder_colors_checked_type(null, courseExerciseIds, colors, checked, type, removeDeletedNotes));
		return notes;
	}

	/**
	 * Either topicBuilder or exerciseBuilder must not be null.
	 * 
	 * @param topicBuilder 
     * @param exerciseBuilder
	 * @param colors
	 * @param checked true to fetch only checked notes, null or false to fetch all
	 * @param noteType to filter for
	 * @param removeDeletedNotes
	 * @return the notes of the given colors and checked status of a topic builder or an exercise builder
	 * @throws PersistenceException 
	 */
	private List<ILPNote> prepareFetchedResultsControllerWithNotesWithQueryBuilder_colors_checked_type(QueryBuilder<ILPTopic, Integer> topicBuilder, QueryBuilder<ILPExercise, Integer> exerciseBuilder, List<ILPNote.AnnotationColor> colors, Boolean checked, ILPNote.NoteType type, boolean removeDeletedNotes) throws PersistenceException {
		String noteTypeName = "ZTYPE";
		String noteTypeValue = type.getCode();
		List<ILPNote> notes = new ArrayList<ILPNote>();
		try {
			Where<ILPNote, Integer> where = persistenceManager.getNoteDao().queryBuilder().orderBy("ZTOPIC", true).orderBy("ZNODEINDEX", true).where();
			// Adds one eq clause per color, and or(n) merges them into one clause. For a null or
			// empty list no color filter is applied.
			if (colors != null) {
				for (int i = 0; i < colors.size(); i++) {
					where.eq("ZCOLORINDEX", colors.get(i).getCode());
				}
				if (colors.size() >= 1) {
					where.or(colors.size());
				}
				if (colors.size() >= 1) {
					where.and();
				}
			}
			where.eq(noteTypeName, noteTypeValue);
			// Only true filters. False or null add no clause, so both checked and unchecked notes
			// are returned.
			if (checked != null && checked == true) {
				where.and().eq("ZCHECKED", checked);
			}
			
			if (topicBuilder != null) {
				where.and().in("ZTOPIC", topicBuilder);
			} else {
				where.and().in("ZEXERCISE", exerciseBuilder);
			}
			notes = where.query();
            // Deleted notes are removed in memory after the query, not in SQL.
            if (removeDeletedNotes) {
                pruneDeletedNotes(notes);
            }
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatMultiLine("Could not get notes with type: " + type + ", not having colors: " + colors + " of issue or course", e);
			logger.error(msg, e);
            throw new PersistenceException(msg, e);
		}
		return notes;
	}
	
	/**
	 * Count the not deleted notes of a course, optionally of the given type.
	 * If includeTopics then topic notes are considered, if includeExercises,
	 * exercise notes are considered.
	 * 
	 * On error it returns a count of 0 and does not propagate the error. 
	 */
	public long countAllNotesFromCourse(ILPCourseDef courseDef, ILPNote.NoteType type, boolean includeTopics, boolean includeExercises) {
		long count = 0;
		try {
			// With both flags set, the result is (topic IN ... OR exercise IN ...) AND
			// ZNOTEDELETED IS NULL, optionally AND type. Notes whose ZNOTEDELETED is false are not
			// counted here.
			Where<ILPNote, Integer> where = persistenceManager.getNoteDao().queryBuilder()
					.setCountOf(true).where();
			if (includeTopics) {
				QueryBuilder<ILPTopic, Integer> courseTopicIds = getTopicQueryBuilderForCourse(courseDef, null);
				where.in("ZTOPIC", courseTopicIds);				
			}
			if (includeExercises)  {
				if (includeTopics) {
					where.or();	
				}
				QueryBuilder<ILPExercise, Integer> courseExerciseIds = getExerciseQueryBuilderForCourse(courseDef, null);
				where.in("ZEXERCISE", courseExerciseIds).and();				
			} else {
				where.and();
			}
			where.isNull("ZNOTEDELETED");
	
			if (type != null) {
				where.and().eq("ZTYPE", type.getCode());
			}
			
			PreparedQuery<ILPNote> preparedQuery = where.prepare();
			count = persistenceManager.getNoteDao().countOf(preparedQuery);
		} catch (Exception e) {
			// Any failure, including a query that cannot be built from the given flags, only logs
			// and yields 0.
			String msg = ExceptionFormatter.formatMultiLine(
					"Could not count notes with type: " + type + " from course: " + courseDef.getCourseId(), e);
			logger.error(msg, e);
		}
		return count;
	}

	/** 
	 *  Removes the notes marked as deleted
	 *  
	 * @param notes to be pruned
	 */
	private void pruneDeletedNotes(Collection<ILPNote> notes) {
		// Removes entries in place, so the list must be modifiable. A null deleted flag counts as
		// not deleted.
		Iterator<ILPNote> iter = notes.iterator();
		while (iter.hasNext()) {
			ILPNote note = iter.next();
			if (note.getNoteDeleted() != null && note.getNoteDeleted() == true) {
				iter.remove();
			}
		}
	}
	
	/**
	 * This is a soft delete: the row stays and is flagged. The last-update stamp is set so that
	 * date-based counts such as countNotesOfIssueModifiedAfter see the change. Failures are only
	 * logged, and the caller is not told.
	 */
	public void makeNoteDeleted(ILPNote note) {
		try {
			note.setNoteDeleted(true);
			note.setLastUpdate(new Date());
			persistenceManager.getNoteDao().update(note);
			instance().touchIssue(note.getIssue());
		} catch (Exception e) {
			logger.warn("Could not delete note: " + note);
		}
	}


	/**
	 * Scans all notes of an issue which have a missing color index and not nil colors.
	 *  
	 * @param issue whose notes are scanned
	 * @return the notes with missing color index, empty on error
	 */
	private List<ILPNote> fetchAllNotesWithMissingColorIndex(ILPIssueDef issue) {
		try {
			List<ILPNote> allNotesWithMissingColorIndex = new ArrayList<ILPNote>();
	
			// Fetch topic notes
			QueryBuilder<ILPTopic, Integer> issueTopicIds = getTopicQueryBuilderForIssue(issue, null);
			// Topic notes and exercise notes need separate queries, since each note is scoped by a
			// different foreign key column.
			allNotesWithMissingColorIndex.addAll(persistenceManager.getNoteDao().queryBuilder().where().isNotNull("ZCOLOR").and().isNull("ZCOLORINDEX").and().in("ZTOPIC", issueTopicIds).query());
			
			// Fetch exercise notes
			QueryBuilder<ILPExercise, Integer> issueExerciseIds = getExerciseQueryBuilderForIssue(issue, null);
			allNotesWithMissingColorIndex.addAll(persistenceManager.getNoteDao().queryBuilder().where().isNotNull("ZCOLOR").and().isNull("ZCOLORINDEX").and().in("ZEXERCISE", issueExerciseIds).query());
			return allNotesWithMissingColorIndex;
		} catch (Exception e) {
			logger.error("Could not fetch notes with missing color index", e);
		}
		return new ArrayList<ILPNote>();
	}
	
	/**
	 * @return all notes that have a color but no color index, empty on error
	 */
	private List<ILPNote> fetchAllNotesWithMissingColorIndex() {
		try {
			return persistenceManager.getNoteDao().queryBuilder().where().isNotNull("ZCOLOR").and().isNull("ZCOLORINDEX").query();
		} catch (Exception e) {
			logger.error("Could not fetch notes with missing color index", e);
		}
		return new ArrayList<ILPNote>();
	}
	
///////////////////////////////////////////////////////////////////////////////
///////  PERSISTENCE
///////////////////////////////////////////////////////////////////////////////

    /**
     * See getExerciseQueryBuilderForIssue, same only for course.
     *
     * @throws PersistenceException
     */
    private QueryBuilder<ILPExercise, Integer> getExerciseQueryBuilderForCourse(ILPCourseDef course, ILPExercise.ExerciseGroup group) throws PersistenceException {
        QueryBuilder<ILPExercise, Integer> queryBuilder = persistenceManager.getExerciseDao().queryBuilder();
        // Only the pk column is selected, so the builder can serve as an IN subquery on the note
        // table.
        queryBuilder.selectColumns("Z_PK");
        QueryBuilder<ILPIssueDef, Integer> issueIdsBuilder = getIssueQueryBuilder(course);
        try {
            Where<ILPExercise, Integer> where = queryBuilder.where();
            where.in("ZISSUE", issueIdsBuilder.query());
            if (group != null) {
                where.and().eq("ZGROUP", group.getCode());
            }
            return queryBuilder;
        } catch (SQLException e) {
            logger.error("Could not query for exercises of course: " + course, e);
            throw new PersistenceException(e);
        }
    }

    /**
     * Builds a query selecting the pks of the exercises of the issue,
     * optionally restricted to the given exercise group.
     *
     * @param issue
     * @param group may be null
     * @return the query builder
     * @throws PersistenceException
     */
    private QueryBuilder<ILPExercise, Integer> getExerciseQueryBuilderForIssue(ILPIssueDef issue, ILPExercise.ExerciseGroup group) throws PersistenceException {
        QueryBuilder<ILPExercise, Integer> queryBuilder = persistenceManager.getExerciseDao().queryBuilder();
        // Only the pk column is selected, so the builder can serve as an IN subquery. A null group
        // means no group restriction.
        queryBuilder.selectColumns("Z_PK");
        try {
            Where<ILPExercise, Integer> where = queryBuilder.where();
            where.eq("ZISSUE", issue.getPk());
            if (group != null) {
                where.and().eq("ZGROUP", group.getCode());
            }
            return queryBuilder;
        } catch (SQLException e) {
            logger.error("Could not query for exercises of issue: " + issue, e);
            throw new PersistenceException(e);
        }
    }

}
