package ch.miretec.ilp.book.pe;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPEProduct_Classification;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise_Classification;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPGroup_User;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPSharingTransaction_Group;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPUser;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;

/**
 * Lookups for classifications, groups and group memberships built on the DAOs of the shared
 * ILPPersistenceManager. Most methods log and rethrow as PersistenceException, while some log and
 * return null or an empty list instead.
 */
public class ILPCourseManager {

	static ILogger logger = ILPLogManager.getLogger(ILPCourseManager.class);
	public ILPPersistenceManager persistenceManager = ILPPersistenceManager.instance();

	/**
	 * Merges the topic classifications of several courses and skips null entries. The HashSet
	 * removes duplicates by equals/hashCode, which also loses the per-course order, so the merged
	 * list is sorted by name again. An empty defs list gives an empty result.
	 */
	public List<ILPClassification> fetchClassificationsOnTopicsOfType_courses_languageCode(final ILPClassification.ClassificationType type, List<ILPCourseDef> defs, String langCode) throws PersistenceException {
		try {
			List<ILPClassification> list = null;
			Set<ILPClassification> classificationSet = new HashSet<>(10);
			for (ILPCourseDef def : defs) {
				if (def == null) {
					continue;
				}
				list = this.fetchClassificationsOnTopicsOfType_course_languageCode(type, def, langCode);
				classificationSet.addAll(list);
			}

			ArrayList<ILPClassification> uniqueList = new ArrayList<>(classificationSet);

			Collections.sort(uniqueList, new Comparator<ILPClassification>() {
				@Override
				public int compare(ILPClassification o1, ILPClassification o2) {
					if ((o1 == null || o1.getName() == null) || (o2 == null || o2.getName() == null)) {
						return 0;
					} else {
						return o1.getName().compareTo(o2.getName());
					}
				}
			});
			return uniqueList;
		} catch (Exception e) {
			String errMsg = ExceptionFormatter.formatMultiLine("Could not get topic classifications with type: " + type, e);
			logger.error(errMsg, e);
			throw new PersistenceException(errMsg, e);
		}
	}

	/**
	 * Same merge as the topic variant, for exercise classifications: duplicates are removed
	 * through the set and the result is sorted by name.
	 */
	public List<ILPClassification> fetchClassificationsOnExercisesOfType_courses_exerciseGroup(final ILPClassification.ClassificationType type, List<ILPCourseDef> defs, ILPExercise.ExerciseGroup exerciseGroup) throws PersistenceException {
		try {
			List<ILPClassification> list = null;
			Set<ILPClassification> classificationSet = new HashSet<>(10);
			for (ILPCourseDef def : defs) {
				list = this.fetchClassificationsOnExercisesOfType_course_exerciseGroup(type, def, exerciseGroup);
				classificationSet.addAll(list);
			}
			ArrayList<ILPClassification> uniqueList = new ArrayList<>(classificationSet);

			Collections.sort(uniqueList, new Comparator<ILPClassification>() {
				@Override
				public int compare(ILPClassification o1, ILPClassification o2) {
					if ((o1 == null || o1.getName() == null) || (o2 == null || o2.getName() == null)) {
						return 0;
					} else {
						return o1.getName().compareTo(o2.getName());
					}
				}
			});
			return uniqueList;
		} catch (Exception e) {
			String errMsg = ExceptionFormatter.formatMultiLine("Could not get exercise classifications with type: " + type, e);
			logger.error(errMsg, e);
			throw new PersistenceException(errMsg, e);
		}
	}

	/**
	 * Classifications of one type that are attached to exercises of the issue, optionally narrowed
	 * to an exercise group.
	 */
	public List<ILPClassification> fetchClassificationsOnExercisesOfType_issue_exerciseGroup(final ILPClassification.ClassificationType type, ILPIssueDef issueDef, ILPExercise.ExerciseGroup exerciseGroup) throws PersistenceException {
		try {
			QueryBuilder<ILPClassification, Integer> classificationQB = this.getClassificationQueryBuilder(type);
			classificationQB.orderBy("ZNAME", true);

			QueryBuilder<ILPExercise, Integer> exerciseQB = this.getExerciseQueryBuilderForIssue(issueDef, exerciseGroup);

			QueryBuilder<ILPExercise_Classification, Integer> exClaQB;
			exClaQB = this.persistenceManager.getExerciseClassificationDao().queryBuilder();
			// exerciseQB.query() runs right away, and the resulting exercise list is bound into
			// the IN clause. The exercise query is therefore executed before the classification
			// query.
			exClaQB.where().in("Z_EXERCISES", exerciseQB.query());
			// The left join ties classifications to exercise link rows. distinct collapses a
			// classification linked to several exercises into a single row.
			classificationQB.leftJoin(exClaQB);
			return classificationQB.distinct().query();
		} catch (Exception e) {
			String errMsg = ExceptionFormatter.formatMultiLine("Could not get exercise classifications with type: " + type + " and issue: " + issueDef, e);
			logger.error(errMsg, e);
			throw new PersistenceException(errMsg, e);
		}
	}

	public List<ILPClassification> fetchClassificationsOnExercisesOfType_course_exerciseGroup(final ILPClassification.ClassificationType type, ILPCourseDef courseDef, ILPExercise.ExerciseGroup exerciseGroup) throws PersistenceException {
		try {
			QueryBuilder<ILPClassification, Integer> classificationQB = this.getClassificationQueryBuilder(type);
			classificationQB.orderBy("ZNAME", true);

			QueryBuilder<ILPExercise, Integer> exerciseQB = this.getExerciseQueryBuilderForCourse(courseDef, exerciseGroup);

			QueryBuilder<ILPExercise_Classification, Integer> exClaQB;
			exClaQB = this.persistenceManager.getExerciseClassificationDao().queryBuilder();
			exClaQB.where().in("Z_EXERCISES", exerciseQB.query());
			classificationQB.leftJoin(exClaQB);
			return classificationQB.distinct().query();
		} catch (Exception e) {
			String errMsg = ExceptionFormatter.formatMultiLine("Could not get exercise classifications with type: " + type + " and issue: " + courseDef, e);
			logger.error(errMsg, e);
			throw new PersistenceException(errMsg, e);
		}
	}

	/**
	 * Exercises of the course whose difficulty is set and not the undefined code. With onlyOne the
	 * result is capped at one row, which is enough to test whether any exist. Errors are logged
	 * and an empty list is returned, so a failure looks the same as no matches.
	 */
	public List<ILPExercise> fetchAllExercieseOfCourseWhereDifficultyNotBlank(ILPCourseDef course, boolean onlyOne) {
		List<ILPExercise> list = new ArrayList<>();
		try {
			Where<ILPExercise, Integer> where;
			if (onlyOne) {
				QueryBuilder<ILPExercise, Integer> exerciseQB = this.getExerciseQueryBuilderForCourse(course, null);
				where = exerciseQB.limit(1L).where();
			} else {
				QueryBuilder<ILPExercise, Integer> exerciseQB = this.getExerciseQueryBuilderForCourse(course, null);
				where = exerciseQB.where();
			}
			// The issue query is executed immediately, and its rows restrict ZISSUE to the issues
			// of this course.
			QueryBuilder<ILPIssueDef, Integer> issueQB = this.getIssueQueryBuilder(course);
			where.in("ZISSUE", issueQB.query());
			where.ne("ZDIFFICULTY", ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_UNDEFINED.getCode());
			where.and().isNotNull("ZDIFFICULTY");
			where.and(2);
			list = where.query();
		} catch (Exception e) {
			logger.warn("Could not fetch exercises for course: " + course, e);
		}
		return list;
	}

	/**
	 * A null tag returns null without touching the database. The tag is bound through a SelectArg,
	 * so it reaches the statement as a parameter rather than as SQL text. A blank mandantId drops
	 * the mandant filter.
	 */
	public ILPClassification fetchClassificationOfType_name_mandantId(final ILPClassification.ClassificationType type, final String tag, String mandantId) throws PersistenceException {
		if (tag == null) {
			return null;
		}
		try {
			SelectArg tagArg = new SelectArg();
			Where<ILPClassification, Integer> where = this.persistenceManager.getClassificationDao().queryBuilder().where().eq("ZTYPE", type.getCode()).and().eq("ZNAME", tagArg);
			tagArg.setValue(tag);
			if (StringUtils.isNotBlank(mandantId)) {
				where.and().eq("ZMANDANTID", mandantId);
			}
			return firstObjectWithWarning(where.query());
		} catch (SQLException e) {
			String errMsg = ExceptionFormatter.formatMultiLine("Could not get classification with type: " + type + " and tag: " + tag, e);
			logger.error(errMsg, e);
			throw new PersistenceException(errMsg, e);
		}
	}

	/**
	 * Nulls mean no mandant and no language filter.
	 */
	public List<ILPClassification> fetchClassificationsOfType(ILPClassification.ClassificationType type) throws PersistenceException {
		return fetchClassificationsOfType_mandantId(type, null, null);
	}

	/**
	 * Classifications of a type, sorted by name ascending. A blank mandantId or langCode leaves
	 * that filter out. A SQLException is logged and an empty list is returned instead of being
	 * thrown, so callers cannot tell an error from no matches.
	 */
	public List<ILPClassification> fetchClassificationsOfType_mandantId(final ILPClassification.ClassificationType type, String mandantId, String langCode) {
		try {
			QueryBuilder<ILPClassification, Integer> qb = this.persistenceManager.getClassificationDao().queryBuilder().orderBy("ZNAME", true);
			Where<ILPClassification, Integer> where = qb.where().eq("ZTYPE", type.getCode());
			if (StringUtils.isNotBlank(mandantId)) {
				where.and().eq("ZMANDANTID", mandantId);
			}
			if (StringUtils.isNotBlank(langCode)) {
				where.and().eq("ZLANGUAGECODE", langCode);
			}
			return where.query();
		} catch (SQLException e) {
			String errMsg = ExceptionFormatter.formatMultiLine("Could not get classification with type: " + type + " and mandantId: " + mandantId, e);
			logger.error(errMsg, e);
			return new ArrayList<>();
		}
	}

	/**
	 * Filters the topic's classifications in memory: the type is compared by code and the name
	 * with equals. Returns the first match in lookup order, or null.
	 */
	public ILPClassification fetchClassificationForType_name_topic(final ILPClassification.ClassificationType type, final String name, final ILPTopic topic) throws PersistenceException {
		try {
			List<ILPClassification> classifications = this.persistenceManager.lookupClassificationsForTopic(topic);
			for (ILPClassification classification : classifications) {
				if (classification.getType() == type.getCode() && classification.getName().equals(name)) {
					return classification;
				}
			}
			return null;
		} catch (SQLException e) {
			String errMsg = ExceptionFormatter.formatMultiLine("Could not get classification with type: " + type + ", name: " + name, e);
			logger.error(errMsg, e);
			throw new PersistenceException(errMsg, e);
		}
	}

	public List<ILPClassification> fetchClassificationsOfTopic(ILPTopic topic) throws PersistenceException {
		try {
			return this.persistenceManager.lookupClassificationsForTopic(topic);
		} catch (SQLException e) {
			String errMsg = ExceptionFormatter.formatMultiLine("Could not get classifications of topic: " + topic, e);
			logger.error(errMsg, e);
			throw new PersistenceException(errMsg, e);
		}
	}

	public ILPClassification fetchClassificationForType_name_exercise(final ILPClassification.ClassificationType type, final String name, final ILPExercise exercise) throws PersistenceException {
		try {
			List<ILPClassification> classifications = this.persistenceManager.lookupClassificationsForExercise(exercise);
			for (ILPClassification classification : classifications) {
				if (classification.getType() == type.getCode() && classification.getName().equals(name)) {
					return classification;
				}
			}
			return null;
		} catch (SQLException e) {
			String errMsg = ExceptionFormatter.formatMultiLine("Could not get classification with type: " + type + ", name: " + name, e);
			logger.error(errMsg, e);
			throw new PersistenceException(errMsg, e);
		}
	}

	/**
	 * Returns the first classification of the type in lookup order, not necessarily the only one.
	 * Returns null when none exists.
	 */
	public ILPClassification fetchClassificationForType_exercise(final ILPClassification.ClassificationType type, final ILPExercise exercise) throws PersistenceException {
		try {
			List<ILPClassification> classifications = this.persistenceManager.lookupClassificationsForExercise(exercise);
			for (ILPClassification classification : classifications) {
				if (classification.getType() == type.getCode()) {
					return classification;
				}
			}
			return null;
		} catch (SQLException e) {
			String errMsg = ExceptionFormatter.formatMultiLine("Could not get classification with type: " + type, e);
			logger.error(errMsg, e);
			throw new PersistenceException(errMsg, e);
		}
	}

	public List<ILPClassification> fetchClassificationsOfExercise(final ILPExercise exercise) throws PersistenceException {
		try {
			return this.persistenceManager.lookupClassificationsForExercise(exercise);
		} catch (SQLException e) {
			String errMsg = ExceptionFormatter.formatMultiLine("Could not get classifications of exercise: " + exercise, e);
			logger.error(errMsg, e);
			throw new PersistenceException(errMsg, e);
		}
	}

	/**
	 * No mandant filter is applied. Errors are logged and null is returned, so null means either
	 * no match or a failure.
	 */
	public ILPClassification fetchClassificationForType_name(final ILPClassification.ClassificationType type, final String name) {
		try {
			Where<ILPClassification, Integer> where = this.persistenceManager.getClassificationDao().queryBuilder().where();
			where.eq("ZNAME", name).and().eq("ZTYPE", type.getCode());
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch classification with name: " + name + " and type: " + type, e);
			return null;
		}
	}

	public ILPClassification fetchClassificationForType_name_eProduct(final ILPClassification.ClassificationType type, final String name, final ILPEProduct eProduct) throws PersistenceException {
		try {
			List<ILPClassification> classifications = this.persistenceManager.lookupClassificationsForEProduct(eProduct);
			for (ILPClassification classification : classifications) {
				if (classification.getType() == type.getCode() && classification.getName().equals(name)) {
					return classification;
				}
			}
			return null;
		} catch (SQLException e) {
			String errMsg = ExceptionFormatter.formatMultiLine("Could not get classification with type: " + type + ", name: " + name + " for eProduct: " + eProduct, e);
			logger.error(errMsg, e);
			throw new PersistenceException(errMsg, e);
		}
	}

	/**
	 * All classifications of the type on the eProduct. Returns an empty list when none match.
	 */
	public List<ILPClassification> fetchClassificationOfType_eProduct(final ILPClassification.ClassificationType type, final ILPEProduct eProduct) throws PersistenceException {
		try {
			List<ILPClassification> classifications = this.persistenceManager.lookupClassificationsForEProduct(eProduct);
			List<ILPClassification> typeList = new ArrayList<>();
			for (ILPClassification classification : classifications) {
				if (classification.getType() == type.getCode()) {
					typeList.add(classification);
				}
			}
			return typeList;
		} catch (SQLException e) {
			String errMsg = ExceptionFormatter.formatMultiLine("Could not get classification with type: " + type + " for eProduct: " + eProduct, e);
			logger.error(errMsg, e);
			throw new PersistenceException(errMsg, e);
		}
	}

	/**
	 * Narrows the course's exercise classifications to the given names by exact, case-sensitive
	 * list membership. Because Exception is caught, any failure, including a null tags list, is
	 * rethrown as PersistenceException.
	 */
	public List<ILPClassification> fetchExerciseClassificationForType_name_course(final ILPClassification.ClassificationType type, List<String> tags, ILPCourseDef course, ILPExercise.ExerciseGroup exerciseGroup) throws PersistenceException {
		try {
			List<ILPClassification> exerciseClassifications = this.fetchClassificationsOnExercisesOfType_course_exerciseGroup(type, course, exerciseGroup);
			List<ILPClassification> classifications = new ArrayList<>();
			for (ILPClassification classification : exerciseClassifications) {
				if (classification.getClassificationType() == type && tags.contains(classification.getName())) {
					classifications.add(classification);
				}
			}
			return classifications;
		} catch (Exception e) {
			String errMsg = ExceptionFormatter.formatMultiLine("Could not get classification with type: " + type + ", names: " + tags + " for course: " + course, e);
			logger.error(errMsg, e);
			throw new PersistenceException(errMsg, e);
		}
	}

	/**
	 * Issue counterpart of the course variant. Names must match exactly, and every failure is
	 * wrapped in PersistenceException.
	 */
	public List<ILPClassification> fetchExerciseClassificationForType_name_issue(final ILPClassification.ClassificationType type, List<String> tags, ILPIssueDef issue, ILPExercise.ExerciseGroup exerciseGroup) throws PersistenceException {
		try {
			List<ILPClassification> exerciseClassifications = this.fetchClassificationsOnExercisesOfType_issue_exerciseGroup(type, issue, exerciseGroup);
			List<ILPClassification> classifications = new ArrayList<>();
			for (ILPClassification classification : exerciseClassifications) {
				if (classification.getType() == type.getCode() && tags.contains(classification.getName())) {
					classifications.add(classification);
				}
			}
			return classifications;
		} catch (Exception e) {
			String errMsg = ExceptionFormatter.formatMultiLine("Could not get classification with type: " + type + ", name: " + tags + " for issue: " + issue, e);
			logger.error(errMsg, e);
			throw new PersistenceException(errMsg, e);
		}
	}

	/**
	 * Topic classifications of the course filtered to the given names. A null language code is
	 * passed to the per-course fetch.
	 */
	public List<ILPClassification> fetchTopicClassificationForType_name_course(final ILPClassification.ClassificationType type, List<String> tags, ILPCourseDef course) throws PersistenceException {
		try {
			List<ILPClassification> topicClassifications = this.fetchClassificationsOnTopicsOfType_course_languageCode(type, course, null);
			List<ILPClassification> classifications = new ArrayList<>();
			for (ILPClassification classification : topicClassifications) {
				if (classification.getType() == type.getCode() && tags.contains(classification.getName())) {
					classifications.add(classification);
				}
			}
			return classifications;
		} catch (Exception e) {
			String errMsg = ExceptionFormatter.formatMultiLine("Could not get classification with type: " + type + ", name: " + tags + " for course: " + course, e);
			logger.error(errMsg, e);
			throw new PersistenceException(errMsg, e);
		}
	}

	public List<ILPClassification> fetchTopicClassificationForType_name_issue(final ILPClassification.ClassificationType type, List<String> tags, ILPIssueDef issue) throws PersistenceException {
		try {
			List<ILPClassification> topicClassifications = this.fetchClassificationsOnTopicOfType_issue(type, issue);
			List<ILPClassification> classifications = new ArrayList<>();
			for (ILPClassification classification : topicClassifications) {
				if (classification.getType() == type.getCode() && tags.contains(classification.getName())) {
					classifications.add(classification);
				}
			}
			return classifications;
		} catch (Exception e) {
			String errMsg = ExceptionFormatter.formatMultiLine("Could not get classification with type: " + type + ", name: " + tags + " for issue: " + issue, e);
			logger.error(errMsg, e);
			throw new PersistenceException(errMsg, e);
		}
	}

	/**
	 * The key is compared as given against Z_PK. Ordering by name only matters if several rows
	 * match.
	 */
	public ILPClassification fetchClassificationWithKey(String key) throws PersistenceException {
		try {
			List<ILPClassification> result = this.persistenceManager.getClassificationDao().queryBuilder().orderBy("ZNAME", true).where().eq("Z_PK", key).query();
			return firstObject(result);
		} catch (SQLException e) {
			String errMsg = ExceptionFormatter.formatMultiLine("Could not get classification with pk: " + key, e);
			logger.error(errMsg, e);
			throw new PersistenceException(errMsg, e);
		}
	}

	/**
	 * Key-only classification query restricted to one type, used as the outer query for the
	 * exercise-link joins above.
	 */
	private QueryBuilder<ILPClassification, Integer> getClassificationQueryBuilder(ILPClassification.ClassificationType type) throws PersistenceException {
		QueryBuilder<ILPClassification, Integer> classificationQB;
		classificationQB = this.persistenceManager.getClassificationDao().queryBuilder();
		classificationQB.selectColumns("Z_PK");
		try {
			classificationQB.where().eq("ZTYPE", type.getCode());
		} catch (SQLException e) {
			throw new PersistenceException("Could not query classification", e);
		}
		return classificationQB;
	}

	/**
	 * Key-only classification query restricted to one name.
	 */
	private QueryBuilder<ILPClassification, Integer> getClassificationQueryBuilder(String name) throws PersistenceException {
		QueryBuilder<ILPClassification, Integer> classificationQB;
		classificationQB = this.persistenceManager.getClassificationDao().queryBuilder();
		classificationQB.selectColumns("Z_PK");
		try {
			classificationQB.where().eq("ZNAME", name);
		} catch (SQLException e) {
			throw new PersistenceException("Could not query classification", e);
		}
		return classificationQB;
	}

	/**
	 * Deletes the link row first and only then counts the links left. Reversing the order would
	 * always count the link being removed, so the classification would never be deleted. A
	 * SQLException is only logged, so a failure after the link delete leaves the link gone and the
	 * classification kept.
	 */
	public void deleteClassification_fromEProduct(ILPClassification classification, ILPEProduct eProduct) {
		try {
			DeleteBuilder<ILPEProduct_Classification, Integer> db = this.persistenceManager.geteProductClassificationDao().deleteBuilder();
			db.where()
			        .eq("Z_4CLASSIFICATIONS2", classification.getPk())
			        .and()
			        .eq("Z_EPRODUCTFK", eProduct.getPk()).prepare();
			db.delete();

			List<ILPEProduct_Classification> res = this.persistenceManager.geteProductClassificationDao().queryBuilder().where().eq("Z_4CLASSIFICATIONS2", Integer.valueOf(classification.getPk())).query();

			// remove the classification once no eProduct links to it anymore
			if (res.size() == 0) {
				this.persistenceManager.getClassificationDao().delete(classification);
			}
		} catch (SQLException e) {
			logger.error("Could not unlink/delete classification classification: " + classification + " from eProduct: " + eProduct, e);
		}
	}

	/**
	 * A null or non-numeric pk makes Integer.valueOf throw NumberFormatException. That case, a
	 * SQLException, and a missing row all yield null.
	 */
	public ILPClassification fetchClassicifactionWithPk(String pk) {
		Integer tmp = null;
		try {
			tmp = Integer.valueOf(pk);
			return this.persistenceManager.getClassificationDao().queryForId(tmp);
		} catch (NumberFormatException e) {
			logger.error("Could not fetch classification by pk, pk is not a valid integer: " + pk, e);
		} catch (SQLException e) {
			logger.error("Could not fetch classification by pk: " + pk, e);
		}
		return null;
	}

	/**
	 * Key-only group query.
	 */
	private QueryBuilder<ILPGroup, Integer> getGroupQueryBuilder() throws PersistenceException {
		QueryBuilder<ILPGroup, Integer> groupQB;
		groupQB = this.persistenceManager.getGroupDao().queryBuilder();
		groupQB.selectColumns("Z_PK");
		return groupQB;
	}

	/**
	 * A null name returns null without querying. Any failure is logged and wrapped in
	 * PersistenceException.
	 */
	public ILPGroup fetchGroupByName(final String name) throws PersistenceException {
		if (name == null) {
			return null;
		}
		try {
			return firstObjectWithWarning(this.persistenceManager.getGroupDao().queryBuilder()
			        .where()
			        .eq("ZNAME", name)
			        .query());
		} catch (Exception e) {
			String errMsg = ExceptionFormatter.formatMultiLine("Could not get groups with name: " + name, e);
			logger.error(errMsg, e);
			throw new PersistenceException(errMsg, e);
		}
	}

	/**
	 * Returns null for a null id without querying. The lookup compares the encrypted form of the
	 * id, so a stored group is found only if encrypting the same id always yields the same value.
	 */
	public ILPGroup fetchGroupById(String id) throws PersistenceException {
		if (id == null) {
			return null;
		}
		// group ids are stored encrypted
		String encryptedId = ILPBookSettingsHelper.instance().encryptGroupID_forGroup(id, null);
		try {
			return firstObjectWithWarning(this.persistenceManager.getGroupDao().queryBuilder().where()
			        .eq("ZGROUPID", encryptedId)
			        .query());
		} catch (Exception e) {
			String errMsg = ExceptionFormatter.formatMultiLine("Could not get groups with name: " + id, e);
			logger.error(errMsg, e);
			throw new PersistenceException(errMsg, e);
		}
	}

	/**
	 * Distinct, non-null groups linked to the sharing transaction. Duplicates are detected with
	 * equals on the list. A SQLException is logged, and the list built so far is returned.
	 */
	public List<ILPGroup> fetchGroups_fromTransaction(ILPSharingTransaction shareTx) {
		List<ILPGroup> groups = new ArrayList<>();
		try {
			List<ILPSharingTransaction_Group> sharingTransaction_Groups = this.persistenceManager.getSharingTransactionGroupDao().queryBuilder().where().eq("Z_SHARINGTRANSACTIONS", shareTx.getPk()).query();
			if (sharingTransaction_Groups != null) {
				for (ILPSharingTransaction_Group sharingTransaction_Group : sharingTransaction_Groups) {
					if (!groups.contains(sharingTransaction_Group.getILPGroup())) {
						ILPGroup tmp = sharingTransaction_Group.getILPGroup();
						if (tmp != null) {
							groups.add(tmp);
						}
					}
				}
			}
		} catch (SQLException e) {
			logger.error("Could not fetch groups for transaction", e);
		}
		return groups;
	}

	/**
	 * Returns null for a null group or user, for no match, and for any error. With several matches
	 * it warns and returns the first.
	 */
	public ILPGroup_User fetchGroupUserByGroupAndUser(final ILPGroup group, ILPUser user) {
		if (group == null || user == null) {
			return null;
		}
		Where<ILPGroup_User, Integer> where = this.persistenceManager.getGroupUserDao().queryBuilder().where();
		try {
			where.eq("Z_GROUPS", group.getPk()).and().eq("Z_USERS", user.getPk());
			List<ILPGroup_User> list = where.query();
			if (list.size() > 1) {
				logger.warn("More than one group_user found. Return the first.");
				return list.get(0);
			} else if (list.size() == 1) {
				return list.get(0);
			}
		} catch (Exception e) {
			logger.error("Could not fetch GroupUser wirh user: " + user + ", and group: " + group, e);
		}
		return null;
	}

	/**
	 * Returns null for null arguments or on error, but an empty list when nothing matches. The
	 * role is filtered in SQL by its code and checked again with equals before each user is added.
	 */
	public List<ILPUser> fetchUsersOfGroup_membershipRole(ILPGroup group, ILPGroup_User.MembershipRole role) {
		if (group == null || role == null) {
			return null;
		}
		Where<ILPGroup_User, Integer> where = this.persistenceManager.getGroupUserDao().queryBuilder().where();
		try {
			List<ILPGroup_User> list = where.eq("Z_GROUPS", group.getPk()).and().eq("ZROLE", role.getCode()).query();
			if (list == null) {
				return null;
			}
			List<ILPUser> returnValues = new ArrayList<>();
			for (ILPGroup_User groupUser : list) {
				if (groupUser.getRole().equals(role)) {
					returnValues.add(groupUser.getUser());
				}
			}
			return returnValues;
		} catch (Exception e) {
			logger.error("Could not fetch GroupUser with role: " + role + ", and group: " + group, e);
		}
		return null;
	}

}
