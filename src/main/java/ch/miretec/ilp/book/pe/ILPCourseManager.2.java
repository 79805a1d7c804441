package ch.miretec.ilp.book.pe;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPProperty;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.ColumnArg;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.apache.commons.lang3.StringUtils;

public class ILPCourseManager {
	//============================ class members ==============================//
	static ILogger logger = ILPLogManager.getLogger(ILPCourseManager.class);
	private static ILPCourseManager instance = new ILPCourseManager();
	//=============================== members ================================//
	public ILPPersistenceManager persistenceManager = ILPPersistenceManager.instance();

	public boolean hasAnyLicenceRegisteredCourseUpdateAvailable() {
		try {
			persistenceManager.getEProductDao().queryBuilder().where()
					.eq("ZPRODUCTTYPE", ILPEProduct.ProductType.PRODUCT_TYPE_COURSE_PRODUCT.getType())
					.and()
					.isNotNull("ZLICENSE");

			QueryBuilder<ILPCourseProduct, Integer> queryBuilder = persistenceManager.getCourseProductDao().queryBuilder();
			final Where<ILPCourseProduct, Integer> where = queryBuilder.where();
			where.gt("ZCONFIGLATESTVERSION", new ColumnArg("ZCONFIGCURRENTVERSION"));
			long countOf = where.countOf();
			return countOf > 0;
		} catch (Exception e) {
			logger.error("Could not get licensed courses with an available update: ", e);
			return false;
		}
	}

	/**
	 * Keeps the order of fetchAllCoursesLoaded and filters on each course's e-product flag.
	 */
	public List<ILPCourseDef> fetchCoursesHavingUpdateAvailable() {
		List<ILPCourseDef> coursesToUpdate = new ArrayList<>();

		for (final ILPCourseDef course : ILPCourseManager.instance().fetchAllCoursesLoaded()) {
			if (course.getEProduct().isUpdateAvailable()) {
				coursesToUpdate.add(course);
			}
		}
		return coursesToUpdate;
	}

	private List<ILPCourseDef> filterCoursesHavingTopics(List<ILPCourseDef> courses) throws PersistenceException {
		List<ILPCourseDef> coursesFiltered = new ArrayList<>();
		for (final ILPCourseDef course : courses) {
			long countOfTopics = countTopicsOfCourse(course);
			if (countOfTopics > 0) {
				coursesFiltered.add(course);
			}
		}
		return coursesFiltered;
	}

	/**
	 * Exercises are counted only for courses without topics, which saves one count query per
	 * course that has topics.
	 */
	private List<ILPCourseDef> filterCoursesHavingTopicsOrExercises(List<ILPCourseDef> courses) throws PersistenceException {
		List<ILPCourseDef> coursesFiltered = new ArrayList<>();
		for (final ILPCourseDef course : courses) {
			long countOfTopics = countTopicsOfCourse(course);
			if (countOfTopics > 0) {
				coursesFiltered.add(course);
				continue;
			}
			long countOfExercises = countExercisesOfCourse(course);
			if (countOfExercises > 0) {
				coursesFiltered.add(course);
			}
		}
		return coursesFiltered;
	}

	/**
	 * A null classification selects by language code alone. Otherwise the products of the
	 * classification are kept when their language code matches case-insensitively, or all of them
	 * when languageCode is blank. Any exception is logged, and whatever list exists at that point
	 * is returned, possibly unsorted.
	 */
	public List<ILPEProduct> fetchCoursesOfClassification_languageCode(ILPClassification classification, String languageCode) {
		List<ILPEProduct> filteredCourses = new ArrayList<>();
		try {

			if (classification != null) {
				List<ILPEProduct> productsOfClassification = persistenceManager.lookupEProductsForClassification(classification);
				if (StringUtils.isNotBlank(languageCode)) {
					for (final ILPEProduct eProduct : productsOfClassification) {
						if (languageCode.equalsIgnoreCase(eProduct.getLanguageCode())) {
							filteredCourses.add(eProduct);
						}
					}
				} else {
					// This list is the one returned by the lookup, so the sort below reorders it
					// in place.
					filteredCourses = productsOfClassification;
				}
			} else {
				filteredCourses = fetchEProductsWithLanguageCode(languageCode);
			}

			Collections.sort(filteredCourses, new Comparator<ILPEProduct>() {
				@Override
				public int compare(ILPEProduct eProduct, ILPEProduct eProduct1) {
					// A null title throws here; the catch below then returns the list unsorted.
					return eProduct.getTitle().compareTo(eProduct1.getTitle());
				}
			});

		} catch (Exception e) {
			final String message = ExceptionFormatter.formatMultiLine("Could not select courses for classification: " + classification + " and languageCode: " + languageCode, e);
			logger.error(message, e);
		}

		return filteredCourses;
	}

	public List<String> fetchLanguageCodesOfMandant(String mandantId) {
		List<String> languageCodes = new ArrayList<>();
		try {
			// Table and column names are fixed and formatted in. Only the mandant id is user
			// input, and it is bound as "?". Each result row has one column: the language code.
			String sql = String.format(Locale.ENGLISH,
					"SELECT DISTINCT %1$s FROM %2$s WHERE %3$s IN ("
							+ "\tSELECT mco.%4$s FROM %5$s AS mco"
							+ "\t\tJOIN %6$s AS ma ON ma.%7$s = mco.%8$s"
							+ "\t\tWHERE ma.%9$s = ?);", "ZLANGUAGECODE",
					"ZILPEPRODUCT", "ZMANDANTCONFIG",
					"Z_PK", "ZILPMANDANTCONFIG", "ZILPMANDANT",
					"Z_PK", "ZMANDANT", "ZMANDANTIDENTIFIER");
			// the mandant id is bound as a query argument
			GenericRawResults<String[]> rawResult = persistenceManager.getCourseDefDao().queryRaw(sql, mandantId);
			for (final String[] strings : rawResult) {
				languageCodes.add(strings[0]);
			}

			// The null check must run before the sort, because Collections.sort on Strings throws
			// on a null element. DISTINCT leaves at most one null row, so removing a single
			// occurrence is enough.
			if (languageCodes.contains(null)) {
				languageCodes.remove(null);
			}

			Collections.sort(languageCodes);
		} catch (Exception e) {
			final String message = ExceptionFormatter.formatMultiLine("Could not select distinct languageCodes on courses with mandantId: " + mandantId, e);
			logger.error(message, e);
		}

		return languageCodes;
	}

	/**
	 * Only Z_PK is selected so the builder can serve as the subquery of in("ZCOURSE", ...).
	 * ORMLite requires such a subquery to return exactly one column.
	 */
	private QueryBuilder<ILPCourseDef, Integer> getCourseQueryBuilder(String courseId, String reference) throws PersistenceException {
		QueryBuilder<ILPCourseDef, Integer> courseQueryBuilder = persistenceManager.getCourseDefDao().queryBuilder();
		courseQueryBuilder.selectColumns("Z_PK");
		try {
			courseQueryBuilder.where()
					.eq("ZCOURSEID", courseId)
					.and()
					.eq("ZREFERENCE", reference);
			return courseQueryBuilder;
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	private QueryBuilder<ILPIssueDef, Integer> getIssueQueryBuilder(ILPCourseDef course) throws PersistenceException {
		QueryBuilder<ILPIssueDef, Integer> queryBuilder = persistenceManager.getIssueDefDao().queryBuilder();
		queryBuilder.selectColumns("Z_PK");

		try {
			queryBuilder.orderBy("ZISSUEID", true)
					.where()
					.eq("ZCOURSE", course.getPk());
			return queryBuilder;
		} catch (SQLException e) {
			throw new PersistenceException("Could not query issues in course", e);
		}
	}

	private ILPIssueDef createIssueWithId_issueReference(String issueId, String issueReference) throws PersistenceException {
		ILPIssueDef issue = new ILPIssueDef(issueId, issueReference);
		try {
			persistenceManager.getIssueDefDao().create(issue);
			return issue;
		} catch (SQLException e) {
			final String message = ExceptionFormatter.formatMultiLine("Could not create issue with id: " + issueId, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * Looks up the issue by id and reference within the product's course. On a miss it creates the
	 * issue first, then finds or creates the course and attaches it.
	 */
	public ILPIssueDef fetchOrCreateIssueWithId_issueReference_courseId_courseReference(String issueId, String issueReference, ILPCourseProduct courseProduct) throws PersistenceException {
		ILPIssueDef issue = fetchIssueWithId_issueReference_courseId_courseReference(issueId, issueReference, courseProduct.getCourseIdentifier(), courseProduct.getCourseReference());
		if (issue == null) {
			issue = createIssueWithId_issueReference(issueId, issueReference);
			issue.setReference(issueReference);

			ILPCourseDef course = fetchCourseWithId_reference(courseProduct.getCourseIdentifier(), courseProduct.getCourseReference());
			if (course == null) {
				course = createCourseWithId_courseReference(courseProduct.getCourseIdentifier(), courseProduct.getCourseReference(), courseProduct);
			}

			issue.setCourse(course);
		}
		return issue;
	}

	/**
	 * Yields one entry per matching property, in property order, so an issue that owns several
	 * matching properties appears several times.
	 */
	public List<ILPIssueDef> fetchIssuesWithPropertyKey_value(String key, String value) throws PersistenceException, SQLException {
		List<ILPProperty> properties = fetchPropertiesWithKey_value(key, value);
		List<ILPIssueDef> issues = new ArrayList<>();
		for (final ILPProperty property : properties) {
			issues.add(property.getIssueDef());
		}
		return issues;
	}

	public ILPIssueDef fetchIssueWithTag_courseId_courseReference(String tag, String courseId, String reference) throws PersistenceException {
		try {
			QueryBuilder<ILPCourseDef, Integer> courseQueryBuilder = getCourseQueryBuilder(courseId, reference);
			Where<ILPIssueDef, Integer> whereIssues = persistenceManager.getIssueDefDao().queryBuilder().where().eq("ZTAG", tag).and().in("ZCOURSE", courseQueryBuilder);
			PreparedQuery<ILPIssueDef> issueQuery = whereIssues.prepare();

			List<ILPIssueDef> issues = persistenceManager.getIssueDefDao().query(issueQuery);
			return firstObjectWithWarning(issues);
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get issue with tag: " + tag + ", courseId: " + courseId + ", courseReference: " + reference, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	public List<ILPIssueDef> fetchIssuesWithTag_courseId_courseReference(String tag, String courseId, String reference) throws PersistenceException {
		try {
			QueryBuilder<ILPCourseDef, Integer> courseQueryBuilder = getCourseQueryBuilder(courseId, reference);
			Where<ILPIssueDef, Integer> whereIssues = persistenceManager.getIssueDefDao().queryBuilder().where().eq("ZTAG", tag).and().in("ZCOURSE", courseQueryBuilder);
			PreparedQuery<ILPIssueDef> issueQuery = whereIssues.prepare();

			List<ILPIssueDef> issues = persistenceManager.getIssueDefDao().query(issueQuery);
			return issues;
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get issues with tag: " + tag + ", courseId: " + courseId + ", courseReference: " + reference, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * sortColumn is a raw column name. When it is blank the result order is unspecified.
	 */
	public List<ILPIssueDef> fetchIssuesWithId_courseId_courseReference(String issueIdentifier, String courseId, String courseReference, String sortColumn, boolean ascending) throws PersistenceException {
		try {
			QueryBuilder<ILPCourseDef, Integer> courseQueryBuilder = getCourseQueryBuilder(courseId, courseReference);

			QueryBuilder<ILPIssueDef, Integer> issueQueryBuilder = persistenceManager.getIssueDefDao().queryBuilder();
			if (StringHelper.isNotBlank(sortColumn)) {
				issueQueryBuilder.orderBy(sortColumn, ascending);
			}
			Where<ILPIssueDef, Integer> whereIssues = issueQueryBuilder.where()
					.eq("ZISSUEID", issueIdentifier)
					.and()
					.in("ZCOURSE", courseQueryBuilder);
			PreparedQuery<ILPIssueDef> issueQuery = whereIssues.prepare();

			List<ILPIssueDef> issues = persistenceManager.getIssueDefDao().query(issueQuery);
			return issues;
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get issues with issueId: " + issueIdentifier + ", courseId: " + courseId + ", courseReference: " + courseReference, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	public List<ILPIssueDef> fetchIssuesWithIds_courseId_courseReference(List<String> issueIds, String courseId, String courseReference) throws PersistenceException {
		try {
			QueryBuilder<ILPCourseDef, Integer> courseQueryBuilder = getCourseQueryBuilder(courseId, courseReference);
			Where<ILPIssueDef, Integer> whereIssues = persistenceManager.getIssueDefDao().queryBuilder().where()
					.in("ZISSUEID", issueIds)
					.and()
					.in("ZCOURSE", courseQueryBuilder);

			PreparedQuery<ILPIssueDef> issueQuery = whereIssues.prepare();

			List<ILPIssueDef> issues = persistenceManager.getIssueDefDao().query(issueQuery);
			return issues;
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get issues with issueIds: " + issueIds + ", courseId: " + courseId + ", courseReference: " + courseReference, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * Blank input returns null without querying. Matches are ordered by ZREFERENCE descending, so
	 * the issue with the highest reference in column order comes first.
	 */
	public ILPIssueDef fetchIssueWithId_courseId_courseReference(String issueIdentifier, String courseId, String courseReference) throws PersistenceException {
		if (StringUtils.isBlank(issueIdentifier) || StringUtils.isBlank(courseId) || StringUtils.isBlank(courseReference)) {
			logger.error("Invalid input for fetchIssueWithId_courseId_courseReference. May not contain empty or null values.");
			return null;
		}

		ILPIssueDef issue = firstObjectWithWarning(fetchIssuesWithId_courseId_courseReference(issueIdentifier, courseId, courseReference, "ZREFERENCE", false));
		if (issue == null) {
			logger.warn("No issue found with issueId: " + issueIdentifier + ", courseId: " + courseId + ", courseReference: " + courseReference);
		}
		return issue;
	}

	/**
	 * An empty or null issueReference drops the reference condition and returns every issue with
	 * that id, unordered. A whitespace-only reference is still matched literally.
	 */
	public List<ILPIssueDef> fetchIssuesWithId_issueReference_courseId_courseReference(String issueIdentifier, String issueReference, String courseId, String reference) throws PersistenceException {
		if (StringUtils.isEmpty(issueReference)) {
			return fetchIssuesWithId_courseId_courseReference(issueIdentifier, courseId, reference, null, true);
		}

		try {
			QueryBuilder<ILPCourseDef, Integer> courseQueryBuilder = getCourseQueryBuilder(courseId, reference);
			Where<ILPIssueDef, Integer> whereIssues = persistenceManager.getIssueDefDao().queryBuilder().where()
					.eq("ZISSUEID", issueIdentifier)
					.and()
					.eq("ZREFERENCE", issueReference)
					.and()
					.in("ZCOURSE", courseQueryBuilder);
			PreparedQuery<ILPIssueDef> issueQuery = whereIssues.prepare();

			List<ILPIssueDef> issues = persistenceManager.getIssueDefDao().query(issueQuery);
			return issues;
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get issue with issueId: " + issueIdentifier + ", issueReference: " + issueReference + ", courseId: " + courseId + ", courseReference: " + reference, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	public ILPIssueDef fetchIssueWithId_issueReference_courseId_courseReference(String issueIdentifier, String issueReference, String courseId, String reference) throws PersistenceException {
		return firstObjectWithWarning(fetchIssuesWithId_issueReference_courseId_courseReference(issueIdentifier, issueReference, courseId, reference));
	}

	/**
	 * Returns the issue with the exact issueId and issueReference if its e-product is fully
	 * loaded. Otherwise it falls back to every issue with that issueId in the course, keeps only
	 * the fully loaded ones and returns the one with the lowest ZORDER. Any exception, including a
	 * NullPointerException from a null course, is logged and yields null.
	 */
	public ILPIssueDef fetchInstalledIssue(ILPCourseDef course, String issueIdentifier, String issueReference) {
		try {
			// Detect the proper issue object
			if (StringHelper.isBlank(issueIdentifier)) {
				logger.warn("No issueId provided. Return null. ");
				return null;
			}

			ILPIssueDef candidate = null;
			if (StringHelper.isNotBlank(issueReference)) {
				candidate = ILPCourseManager.instance().fetchIssueWithId_issueReference_courseId_courseReference(issueIdentifier, issueReference, course.getCourseId(), course.getReference());
			}

			if (candidate != null) {
				ILPEProduct eProduct = candidate.getIssueProduct().getEProduct();
				// The fully-loaded check runs only after refreshEProduct, so it sees the state
				// that call loads rather than the state the issue was fetched with.
				ILPPersistenceManager.instance().refreshEProduct(eProduct);
				if (eProduct.isFullyLoaded()) {
					return candidate;
				}
			}

			List<ILPIssueDef> issues = ILPCourseManager.instance().fetchIssuesWithId_courseId_courseReference(issueIdentifier, course.getCourseId(), course.getReference(), "ZORDER", true);
			Iterator<ILPIssueDef> iterator = issues.iterator();
			while (iterator.hasNext()) {
				ILPIssueDef issueDef = iterator.next();
				ILPEProduct eProduct = issueDef.getIssueProduct().getEProduct();
				ILPPersistenceManager.instance().refreshEProduct(eProduct);
				if (!issueDef.getIssueProduct().getEProduct().isFullyLoaded()) {
					// Removal goes through the iterator, so the list is filtered in place without
					// a ConcurrentModificationException. The ZORDER order of the remaining issues
					// is kept.
					iterator.remove();
				}
			}

			if (issues.size() > 1) {
				logger.warn("More than one installed issue found for issueId: " + issueIdentifier + ", in course: " + course);
			}
			if (issues.isEmpty()) {
				return null;
			} else {
				return issues.get(0);
			}
		} catch (Exception e) {
			logger.error("Could not fetch installed issue with issueId: " + issueIdentifier + ", issueReference: " + issueReference + ", of course: " + course, e);
			return null;
		}
	}

	public ILPIssueDef fetchIssueWithPk(int pKey) throws PersistenceException {
		try {
			return persistenceManager.getIssueDefDao().queryForId(pKey);
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get issue with pk: " + pKey, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	public ILPIssueDef fetchIssueWithIssueProductPk(int pk) throws PersistenceException {
		try {
			final Where<ILPIssueDef, Integer> where = persistenceManager.getIssueDefDao().queryBuilder().where();
			where.eq("ZISSUEPRODUCT", pk);
			final PreparedQuery<ILPIssueDef> prepare = where.prepare();
			return firstObjectWithWarning(persistenceManager.getIssueDefDao().query(prepare));
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get issue with issueProductPk: " + pk, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * Among the course's default issues, returns the one with the highest ZISSUEID. Here the
	 * course query runs eagerly, and its result list is passed as the IN values instead of a
	 * subquery.
	 */
	public ILPIssueDef fetchDefaultIssueWithCourseId_courseReference(String courseId, String courseReference) throws PersistenceException {
		try {
			QueryBuilder<ILPCourseDef, Integer> courseQueryBuilder = getCourseQueryBuilder(courseId, courseReference);

			QueryBuilder<ILPIssueDef, Integer> issueQueryBuilder = persistenceManager.getIssueDefDao().queryBuilder().orderBy("ZISSUEID", false);
			Where<ILPIssueDef, Integer> whereIssues = issueQueryBuilder.where()
					.eq("ZDEFAULTISSUE", true)
					.and()
					.in("ZCOURSE", courseQueryBuilder.query());
			PreparedQuery<ILPIssueDef> issueQuery = whereIssues.prepare();

			return firstObject(persistenceManager.getIssueDefDao().query(issueQuery));
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get issue with courseId: " + courseId + ", courseReference: " + courseReference + ", courseId: " + courseId + ", courseReference: " + courseReference, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * Matches are ordered by ZREFERENCE ascending before the first one is taken.
	 */
	public ILPIssueDef fetchIssueWithReference_courseId_courseReference(String reference, String courseId, String courseReference) throws PersistenceException {
		try {
			QueryBuilder<ILPCourseDef, Integer> courseQueryBuilder = getCourseQueryBuilder(courseId, courseReference);

			QueryBuilder<ILPIssueDef, Integer> issueQueryBuilder = persistenceManager.getIssueDefDao().queryBuilder().orderBy("ZREFERENCE", true);
			Where<ILPIssueDef, Integer> whereIssues = issueQueryBuilder.where()
					.eq("ZREFERENCE", reference)
					.and()
					.in("ZCOURSE", courseQueryBuilder.query());
			PreparedQuery<ILPIssueDef> issueQuery = whereIssues.prepare();

			ILPIssueDef result = firstObjectWithWarning(persistenceManager.getIssueDefDao().query(issueQuery));
			if (result == null) {
				logger.warn("No issue found with reference: " + reference + ", courseId: " + courseId + ", courseReference: " + courseReference);
			}
			return result;
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get issue with reference: " + reference + ", courseId: " + courseId + ", courseReference: " + courseReference, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * Returns the first issue, in collection order, that has at least one topic. It returns null
	 * if no such issue exists.
	 */
	public ILPIssueDef firstLoadedIssueOfCourse(String courseId, String courseReference) throws PersistenceException {
		final ILPCourseDef course = fetchCourseWithId_reference(courseId, courseReference);
		CloseableIterator<ILPIssueDef> issues = course.getIssues().closeableIterator();
		try {
			while (issues.hasNext()) {
				ILPIssueDef issue = issues.next();
				final long countOfTopics = countTopicsOfIssue(issue);
				if (countOfTopics > 0) {
					return issue;
				}
			}
		} finally {
			if (issues != null) {
				try {
					issues.close();
				} catch (IOException e) {
					logger.warn("Could not close issues: " + e.getMessage());
				}
			}
		}

		return null;
	}

	public ILPIssueDef fetchFirstIssueInCourse_courseReference(String courseId, String courseReference) throws PersistenceException {
		return fetchFirstIssueInCourse(fetchCourseWithId_reference(courseId, courseReference));
	}

	public ILPIssueDef fetchFirstInstalledIssueInCourse_courseReference(String courseId, String courseReference) throws PersistenceException {
		return fetchFirstIssueInCourse_installed(fetchCourseWithId_reference(courseId, courseReference), true);
	}

	public ILPIssueDef fetchFirstIssueInCourse(ILPCourseDef course) throws PersistenceException {
		return fetchFirstIssueInCourse_installed(course, false);
	}

	/**
	 * When onlyInstalled is false this returns the first issue of the collection, or null for a
	 * course without issues. When it is true, "installed" means a non-null e-product in state
	 * CONTENT_STATE_FULLY_LOADED.
	 */
	public ILPIssueDef fetchFirstIssueInCourse_installed(ILPCourseDef course, boolean onlyInstalled) throws PersistenceException {
		CloseableIterator<ILPIssueDef> issues = course.getIssues().closeableIterator();
		try {
			if (!onlyInstalled) {
				if (issues.hasNext()) {
					return issues.next();
				}
			}

			while (issues.hasNext()) {
				final ILPIssueDef nextIssue = issues.next();
				final ILPEProduct eProduct = nextIssue.getEProduct();
				if (eProduct != null && eProduct.getContentStateEnum() == ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED) {
					return nextIssue;
				}
			}
		} finally {
			if (issues != null) {
				try {
					issues.close();
				} catch (IOException e) {
					logger.warn("Could not close issues: " + e.getMessage());
				}
			}
		}
		return null;
	}

	/**
	 * An issue counts as loaded when it has topics or exercises. Exercises are counted only when
	 * the topic count is zero.
	 */
	public ILPIssueDef fetchFirstLoadedIssueOfCourse(ILPCourseDef course) throws PersistenceException {
		CloseableIterator<ILPIssueDef> issueIterator = course.getIssues().closeableIterator();

		try {
			while (issueIterator.hasNext()) {
				ILPIssueDef issue = issueIterator.next();
				final long countOfTopics = countTopicsOfIssue(issue);
				if (countOfTopics > 0 || countExercisesOfIssue(issue) > 0) {
					return issue;
				}

			}
		} finally {
			if (issueIterator != null) {
				try {
					issueIterator.close();
				} catch (Exception e) {
					logger.warn("Could not close issues iterator: " + e.getMessage());
				}
			}
		}

		return null;
	}

	public ILPIssueDef fetchFirstLoadedIssueOfCourse(String courseId, String courseReference) throws PersistenceException {
		return fetchFirstLoadedIssueOfCourse(fetchCourseWithId_reference(courseId, courseReference));
	}

	/**
	 * Returns the issue that follows issueDef in the course's issue collection. If issueDef is the
	 * last one, or is not found, issueDef itself is returned. A null input returns null.
	 */
	public ILPIssueDef fetchNextIssue(ILPIssueDef issueDef) throws SQLException, PersistenceException {
		CloseableIterator<ILPIssueDef> issueIterator = null;
		try {
			if (issueDef == null) {
				return null;
			}
			issueIterator = issueDef.getCourse().getIssues().closeableIterator();
			while (issueIterator.hasNext()) {
				ILPIssueDef nextIssue = issueIterator.next();
				if (nextIssue.equals(issueDef)) {
					if (issueIterator.hasNext()) {
						return issueIterator.next();
					}
				}
			}
			return issueDef;
		} finally {
			if (issueIterator != null) {
				try {
					issueIterator.close();
				} catch (IOException e) {
					logger.warn("Could not close iterator of items: " + e.getMessage());
				}
			}
		}
	}

	public List<ILPIssueDef> fetchAllIssuesOfCourse(ILPCourseDef course) throws SQLException {
		QueryBuilder<ILPIssueDef, Integer> issueQueryBuilder = persistenceManager.getIssueDefDao().queryBuilder();
		Where<ILPIssueDef, Integer> where = issueQueryBuilder
				.orderBy("ZORDER", true)
				.where()
				.eq("ZCOURSE", course);
		final List<ILPIssueDef> query = where.query();
		return query;
	}

	/**
	 * Issues of the course, found through the Z_PK subquery, ordered by ZORDER ascending.
	 */
	public List<ILPIssueDef> fetchAllIssuesOfCourse_courseReference(String courseId, String courseReference) throws PersistenceException {
		try {
			QueryBuilder<ILPCourseDef, Integer> courseQueryBuilder = getCourseQueryBuilder(courseId, courseReference);

			QueryBuilder<ILPIssueDef, Integer> issueQueryBuilder = persistenceManager.getIssueDefDao().queryBuilder().orderBy("ZORDER", true);
			Where<ILPIssueDef, Integer> whereIssues = issueQueryBuilder.where()
					.in("ZCOURSE", courseQueryBuilder);
			final List<ILPIssueDef> query = whereIssues.query();

			return query;
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get issues with courseId: " + courseId + ", courseReference: " + courseReference, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * A null course yields an empty list. A failure while fetching issues is logged and also
	 * yields an empty list, not an exception.
	 */
	@Deprecated
	public List<ILPIssueDef> fetchGrantedIssuesOfCourse(ILPCourseDef courseDef) {
		List<ILPIssueDef> grantedCourses = new ArrayList<>();
		if (courseDef == null) {
			return grantedCourses;
		}

		List<ILPIssueDef> allIssues = new ArrayList<>();
		try {
			allIssues = instance.fetchAllIssuesOfCourse_courseReference(courseDef.getCourseId(), courseDef.getReference());
		} catch (PersistenceException e) {
			logger.error("Could not fetch issues from course, courseId: " + courseDef.getCourseId());
		}

		for (final ILPIssueDef issueDef : allIssues) {
			if (ILPBookHelper.hasIssueBeenGranted(issueDef)) {
				grantedCourses.add(issueDef);
			}
		}
		return grantedCourses;
	}

}
