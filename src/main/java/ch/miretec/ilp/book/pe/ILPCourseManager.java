package ch.miretec.ilp.book.pe;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPMandant;
import ch.miretec.ilp.book.mo.ILPMandantConfig;
import ch.miretec.ilp.book.mo.ILPResource;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class ILPCourseManager {

	static ILogger				logger					= ILPLogManager.getLogger(ILPCourseManager.class);

	/**
	 * Created eagerly once. The constructor is protected, so subclasses can still be made.
	 */
	private static ILPCourseManager			instance				= new ILPCourseManager();

	/**
	 * Public and non-final, so the persistence manager can be swapped after construction.
	 */
	public ILPPersistenceManager	persistenceManager	= ILPPersistenceManager.instance();
	
	public static ILPCourseManager instance() {
		return instance;
	}

	protected ILPCourseManager() {
	}

	/**
	 * Returns the first element of the list, logging a warning when there is more than one.
	 * Returns null for a null or empty list.
	 */
	private <T> T firstObjectWithWarning(List<T> l) {
		if (l != null && l.size() == 1) {
			return l.get(0);
		}
		else {
			if (l != null && l.size() > 1) {
				logger.warn("More than one object found (" + l.size() + "), returning first: " + l.get(0));
				return l.get(0);
			}
		}
		return null;

	}

	/**
	 * Same as firstObjectWithWarning but without logging.
	 */
	private <T> T firstObject(List<T> l) {
		if (l != null && l.size() == 1) {
			return l.get(0);
		}
		else {
			if (l != null && l.size() > 1) {
				return l.get(0);
			}
		}
		return null;
	}

	/**
	 * Returns the last element, or null for a null or empty list.
	 */
	private <T> T lastObject(List<T> l) {
		if (l != null && l.size() > 0) {
			return l.get(l.size() - 1);
		}
		else {
			return null;
		}
	}

	// ======================================================================
	// Course handling
	// ======================================================================

	
	@Deprecated
	ILPCourseDef createCourseWithId_courseReference(String courseId, String courseReference, ILPCourseProduct courseProduct) throws PersistenceException {

		ILPCourseDef course = new ILPCourseDef(courseId, courseReference, courseProduct);
		ILPCourseDef result = null;
		try {
			result = course;
			persistenceManager.getCourseDefDao().create(result);
		}
		catch (SQLException e) {
			String m = ExceptionFormatter.formatMultiLine("Could not create course with id: " + courseId, e);
			logger.error(m, e);
			throw new PersistenceException(m, e);
		}
		return result;
	}

	public List<ILPCourseDef> fetchAllCourses() throws PersistenceException {
		List<ILPCourseDef> result = null;

		try {
			QueryBuilder<ILPCourseDef, Integer> qb = persistenceManager.getCourseDefDao().queryBuilder();
			qb.orderBy("ZCOURSEID", true);
			result = qb.query();
		}
		catch (Exception e) {
			logger.error("Could not query courses", e);
			throw new PersistenceException("Could not query courses", e);
		}
		return result;
	}

	/**
	 * A failed count is logged and returns 0, so the result cannot tell "no courses" from an
	 * error.
	 */
	public long countCourses() {
		long count = 0;
		try {
			QueryBuilder<ILPCourseDef, Integer> queryCourse = persistenceManager.getCourseDefDao().queryBuilder();
			queryCourse.setCountOf(true);
			count = persistenceManager.getCourseDefDao().countOf(queryCourse.prepare());
		}
		catch (SQLException e) {
			String m = ExceptionFormatter.formatMultiLine("Could not count courses", e);
			logger.error(m, e);
		}
		return count;
	}

	/**
	 * Only course-type eProducts are asked for. If that query fails, the error is logged and an
	 * empty list is returned.
	 */
	public List<ILPCourseDef> fetchAllCoursesLoaded() {
		List<ILPCourseDef> result = new ArrayList<ILPCourseDef>();

		try {
			for (ILPEProduct eproduct : fetchAllEProductsLoaded(new ILPEProduct.ProductType[] { ILPEProduct.ProductType.PRODUCT_TYPE_COURSE_PRODUCT })) {
				result.add(eproduct.getCourseProduct().getCourse());
			}
		}
		catch (PersistenceException e) {
			String m = ExceptionFormatter.formatMultiLine("Could not query for loaded courses", e);
			logger.error(m, e);
		}
		return result;
	}

	/**
	 * Any non-null tab order counts as shown, including 0. fetchCoursesSelectedOrderedByTab needs
	 * more than 0.
	 */
	public List<ILPCourseDef> fetchAllCoursesLoadedAndShownInSidebar() {
		List<ILPCourseDef> result = new ArrayList<ILPCourseDef>();

		try {
			for (ILPEProduct eproduct : fetchAllEProductsLoaded(new ILPEProduct.ProductType[] { ILPEProduct.ProductType.PRODUCT_TYPE_COURSE_PRODUCT })) {
				ILPCourseDef course = eproduct.getCourseProduct().getCourse();
				if (course != null && course.getTabOrder() != null) {
					result.add(eproduct.getCourseProduct().getCourse());
				}
			}
		}
		catch (PersistenceException e) {
			String m = ExceptionFormatter.formatMultiLine("Could not query for loaded courses with taborder != null", e);
			logger.error(m, e);
		}
		return result;
	}

	/**
	 * Courses missing on their course product are skipped.
	 */
	public List<ILPCourseDef> fetchAllCoursesLicensedOrLoaded() {
		List<ILPCourseDef> result = new ArrayList<ILPCourseDef>();

		try {
			for (ILPEProduct eproduct : fetchAllEProductsWithLicenseOrLoaded(new ILPEProduct.ProductType[] { ILPEProduct.ProductType.PRODUCT_TYPE_COURSE_PRODUCT })) {
				ILPCourseDef course = eproduct.getCourseProduct().getCourse();
				if (course != null) {
					result.add(course);
				}
			}
		}
		catch (PersistenceException e) {
			String m = ExceptionFormatter.formatMultiLine("Could not query for loaded courses", e);
			logger.error(m, e);
		}
		return result;
	}

	public List<ILPCourseDef> fetchAllCoursesForFreeAndNotLoaded() {
		List<ILPCourseDef> result = new ArrayList<ILPCourseDef>();

		try {
			for (ILPEProduct eproduct : fetchAllEProductsForFreeAndNotLoaded(new ILPEProduct.ProductType[] { ILPEProduct.ProductType.PRODUCT_TYPE_COURSE_PRODUCT })) {
				result.add(eproduct.getCourseProduct().getCourse());
			}
		}
		catch (PersistenceException e) {
			String m = ExceptionFormatter.formatMultiLine("Could not query for loaded courses", e);
			logger.error(m, e);
		}
		return result;
	}

	/**
	 * Returns the course products of one course id, newest edition first. Language and mandant
	 * filters are optional, and a blank value skips that filter. Any failure is wrapped in a
	 * PersistenceException.
	 */
	public List<ILPCourseProduct> fetchAllCoursesProductsWithId_languageCode_mandantId(String courseId, String languageCode, String mandantId) throws PersistenceException {
		List<ILPCourseProduct> result = null;

		try {
			QueryBuilder<ILPCourseProduct, Integer> qbcp = persistenceManager.getCourseProductDao().queryBuilder();
			Where<ILPCourseProduct, Integer> where = qbcp.orderBy("ZEDITION", false).where();
			where.eq("ZCOURSEIDENTIFIER", courseId);

			// Tracks whether where2 already holds a clause. This lets and() go only between two
			// clauses, and the eProduct restriction is dropped when neither filter is given, so no
			// empty where is built.
			boolean appendedWhere = false;

			// Restrict the course products through their eProducts by language and mandant
			Where<ILPEProduct, Integer> where2 = persistenceManager.getEProductDao().queryBuilder().where();
			if (StringUtils.isNotBlank(languageCode)) {
				where2.eq("ZLANGUAGECODE", languageCode);
				appendedWhere = true;
			}

			if (StringUtils.isNotBlank(mandantId)) {
				// Chained subqueries resolve a mandant identifier to mandants, then to mandant
				// configs, then to eProducts, then to course products.
				Where<ILPMandant, Integer> where3 = persistenceManager.getMandantDao().queryBuilder().where();
				where3.eq("ZMANDANTIDENTIFIER", mandantId);

				Where<ILPMandantConfig, Integer> where4 = persistenceManager.getMandantConfigDao().queryBuilder().where();
				where4.in("ZMANDANT", where3.query());

				if (appendedWhere) {
					where2.and();
				}
				where2 = where2.in("ZMANDANTCONFIG", where4.query());
				appendedWhere = true;
			}

			if (appendedWhere) {
				where.and().in("ZEPRODUCT", where2.query());
			}

			result = where.query();
		}
		catch (Exception e) {
			String m = "Could not query course products with courseId: " + courseId + ", language: " + languageCode + " of mandant: " + mandantId + ". " + e.getMessage();
			logger.error(m, e);
			throw new PersistenceException(m, e);
		}
		return result;
	}

	/**
	 * Only courses with a tab order above 0 are returned. Rows with a NULL tab order fail the SQL
	 * comparison as well.
	 */
	public List<ILPCourseDef> fetchCoursesSelectedOrderedByTab() throws PersistenceException {
		List<ILPCourseDef> result = null;

		try {
			QueryBuilder<ILPCourseDef, Integer> qb = persistenceManager.getCourseDefDao().queryBuilder();
			qb.orderBy("ZTABORDER", true);
			qb.where().gt("ZTABORDER", 0);
			result = qb.query();
		}
		catch (Exception e) {
			String m = ExceptionFormatter.formatMultiLine("Could not get courses ordered by tab", e);
			logger.error(m, e);
			throw new PersistenceException(m, e);
		}
		return result;
	}


	/**
	 * Returns every course, including those with a NULL tab order. Where NULLs sort depends on the
	 * database.
	 */
	private List<ILPCourseDef> fetchCoursesOrderedByTab() throws PersistenceException {
		List<ILPCourseDef> result = null;

		try {
			QueryBuilder<ILPCourseDef, Integer> qb = persistenceManager.getCourseDefDao().queryBuilder();
			qb.orderBy("ZTABORDER", true);
			result = qb.query();
		}
		catch (Exception e) {
			String m = ExceptionFormatter.formatMultiLine("Could not get courses ordered by tab", e);
			logger.error(m, e);
			throw new PersistenceException(m, e);
		}
		return result;
	}

	/**
	 * Tab orders 2, 5 and NULL give 5. The result is 0 when no course has a positive tab order, or
	 * after a logged query failure.
	 */
	public int highestTabOrderOfCourses() {
		int result = 0;
		try {
			QueryBuilder<ILPCourseDef, Integer> qb = persistenceManager.getCourseDefDao().queryBuilder();
			qb.orderBy("ZTABORDER", false);
			qb.where().gt("ZTABORDER", 0);
			List<ILPCourseDef> courseDefs = qb.query();
			if (courseDefs.size() > 0) {
				Integer taborder = courseDefs.get(0).getTabOrder();
				result = taborder != null ? taborder : 0;
			}
		}
		catch (SQLException e) {
			String m = ExceptionFormatter.formatMultiLine("Could not get courses ordered by tab", e);
			logger.warn(m, e);
		}
		return result;
	}

	/**
	 * Filters the given list so that, in case there are more editions
	 * of the same course and language, only the newest one is returned
	 * 
	 * @param products
	 *            to filter
	 * @return the filtered list
	 */
	public List<ILPEProduct> filterEProductsByLastEdition(List<ILPEProduct> products) {
		return filterEProductsByLastEdition_andAllLoaded(products, false);
	}

	/**
	 * Filters the given list so that, in case there are more editions
	 * of the same course and language, only the newest one is returned
	 * 
	 * @param products
	 *            to filter
	 * @param onlyIfAllLoaded
	 *            if true, fully or partially loaded products are kept as well
	 * @return the filtered list
	 */
	public List<ILPEProduct> filterEProductsByLastEdition_andAllLoaded(List<ILPEProduct> products, boolean onlyIfAllLoaded) {

		// Two passes over the same list. The first records the highest edition per course id and
		// language. The second keeps each course product whose edition equals that highest one.
		// Non-course products always pass through unchanged. If the outer try fails, the
		// unfiltered input list is returned.
		Map<String, Integer> lastEditionMap = new HashMap<String, Integer>(products.size());
		try {

			// Find last edition of each courseId and language
			for (ILPEProduct eProduct : products) {
				try {
					if (eProduct.isCourseProduct()) {
						if (eProduct.getCourseProduct() != null) {
							ILPCourseProduct cp = eProduct.getCourseProduct();
							String courseId = cp.getCourseIdentifier();

							String langCode = "DE";
							if (StringUtils.isNotEmpty(eProduct.getLanguageCode())) {
								langCode = eProduct.getLanguageCode();
							}
							// Both passes must build this key the same way, including the "DE"
							// default. A course "X" with no language code gives the key "X$DE".
							String editionKey = String.format("%s$%s", courseId, langCode);
							Integer lastEdition = lastEditionMap.get(editionKey);
							Integer edition = cp.getEdition();
							if (edition == null) {
								if (cp.getCourseSeries().isCourseBased()) {
									logger.warn("CourseProduct has a missing edition, defaulting to 0. " + cp);
								}
								edition = 0;
							}
							// A missing edition counts as 0. So editions null, 3 and 5 of one
							// course and language leave 5 in the map.
							if (lastEdition == null || lastEdition < edition) {
								edition = cp.getEdition();
								if (edition == null) {
									edition = 0;
								}
								lastEditionMap.put(editionKey, edition);
							}
						}
					}
				}
				catch (Exception e) {
					// A product that throws here adds nothing to the map. It is still visited
					// again in the second pass.
					logger.error("Could not filterEProductsByLastEdition_andAllLoaded, Skipping: " + eProduct, e);
				}
			}

			// Remove non-newest editions
			List<ILPEProduct> result = new ArrayList<ILPEProduct>(products.size());
			for (ILPEProduct eProduct : products) {
				try {
					if (!eProduct.isCourseProduct()) {

						result.add(eProduct);
						continue;
					}
					ILPCourseProduct cp = eProduct.getCourseProduct();
					if (cp == null) {
						logger.error("eProduct does not have a valid courseProduct: " + eProduct);
						continue;
					}

					String langCode = "DE";
					if (StringUtils.isNotEmpty(eProduct.getLanguageCode())) {
						langCode = eProduct.getLanguageCode();
					}

					Integer lastEdition = lastEditionMap.get(String.format("%s$%s", cp.getCourseIdentifier(), langCode));

					// The load state is read through the course product's own eProduct, not
					// through the list entry.
					boolean allLoaded = cp.getEProduct().getContentStateEnum().equals(ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED) || cp.getEProduct().getContentStateEnum().equals(ILPBookTypes.ContentState.CONTENT_STATE_PARTIALLY_LOADED);

					// When onlyIfAllLoaded is set, fully or partially loaded products are kept
					// whatever their edition. Other products still need the newest edition.
					if (onlyIfAllLoaded && allLoaded) {
						result.add(eProduct);
					}
					else if (Objects.equals(lastEdition, cp.getEdition()) || lastEdition == 0) {
						result.add(eProduct);
					}
				}
				catch (Exception e) {
					// A product that throws in this pass is left out of the result rather than
					// kept.
					logger.error("Could not filterEProductsByLastEdition_andAllLoaded, Skipping: " + eProduct, e);
				}
			}
			return result;
		}
		catch (Exception e) {
			logger.error("Could not filterEProductsByLastEdition_andAllLoaded, returning all", e);

		}
		return products;
	}

	/**
	 * Keeps course products with cloud data, and issue products whose parent course product has
	 * cloud data. On an exception the products collected so far are returned.
	 */
	public List<ILPEProduct> filterEProductsByCloudData(List<ILPEProduct> products) {
		List<ILPEProduct> remaining = new ArrayList<ILPEProduct>();
		try {
			for (ILPEProduct eProduct : products) {
				if (eProduct.isCourseProduct() && eProduct.getCourseProduct() != null && eProduct.getCourseProduct().getHasCloudData()) {
					remaining.add(eProduct);
				}
				if (eProduct.isIssueProduct() && eProduct.getIssueProduct().getCourseProduct().getHasCloudData()) {
					remaining.add(eProduct);
				}
			}
		}
		catch (Exception e) {
			logger.error("Could not filterEProductsByCloudData", e);
		}

		return remaining;
	}

	public DateTime latestSyncDateOfIssuesInCourse(ILPCourseDef course) {
		ILPIssueDef issue = issueWithFirstDateOfIssuesInCourse_inProperty_sortAscending(course, "ZLASTSYNC", false);
		return issue != null ? issue.getLastSync() : null;
	}

	public DateTime latestTouchDateOfIssuesInCourse(ILPCourseDef course) {
		ILPIssueDef issue = issueWithFirstDateOfIssuesInCourse_inProperty_sortAscending(course, "ZTOUCHDATE", false);
		return issue != null ? issue.getTouchDate() : null;
	}

	public DateTime oldestSyncDateOfIssuesInCourse(ILPCourseDef course) {
		ILPIssueDef issue = issueWithFirstDateOfIssuesInCourse_inProperty_sortAscending(course, "ZLASTSYNC", true);
		return issue != null ? issue.getLastSync() : null;
	}

	/**
	 * Limited to one row. Descending order therefore gives the latest date and ascending the
	 * oldest. Returns null when the course has no issues.
	 */
	private ILPIssueDef issueWithFirstDateOfIssuesInCourse_inProperty_sortAscending(ILPCourseDef course, String propertyFieldName, boolean sortAscending) {
		List<ILPIssueDef> issues = fetchIssuesOfCourse_sortBy_sortAscending(course, propertyFieldName, sortAscending, 1L);
		return issues.size() > 0 ? issues.get(0) : null;
	}

	/**
	 * propertyFieldName is a column name placed directly in ORDER BY. Issues are matched to the
	 * course through a subquery on course id and reference. Failures are logged and give an empty
	 * list.
	 */
	public List<ILPIssueDef> fetchIssuesOfCourse_sortBy_sortAscending(ILPCourseDef course, String propertyFieldName, boolean sortAscending, Long maxCount) {

		List<ILPIssueDef> result = new ArrayList<ILPIssueDef>();
		try {
			QueryBuilder<ILPCourseDef, Integer> sq = getCourseQueryBuilder(course.getCourseId(), course.getReference());

			QueryBuilder<ILPIssueDef, Integer> qb = persistenceManager.getIssueDefDao().queryBuilder();

			result = qb.orderBy(propertyFieldName, sortAscending).limit(maxCount).where().in("ZCOURSE", sq).query();

		}
		catch (SQLException | PersistenceException e) {
			logger.error("Could not fetch issues of course ordered by given propertyFieldName", e);
		}
		return result;
	}

	/**
	 * Keeps issues whose eProduct has a license or is fully or partially loaded.
	 */
	public Collection<ILPIssueDef> filterIssuesWithLicenseOrHavingTopics(Collection<ILPIssueDef> issueDefs) {
		Collection<ILPIssueDef> result = new ArrayList<ILPIssueDef>();
		for (ILPIssueDef issue : issueDefs) {
			ILPEProduct ep = issue.getIssueProduct().getEProduct();
			if (ep.getLicense() != null || ep.getContentStateEnum() == ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED || ep.getContentStateEnum() == ILPBookTypes.ContentState.CONTENT_STATE_PARTIALLY_LOADED) {
				result.add(issue);
			}
		}
		return result;
	}
	
	/**
	 * Both course id and reference must match. When several rows match, the first is returned and
	 * a warning is logged.
	 */
	public ILPCourseDef fetchCourseWithId_reference(String courseId, String reference) throws PersistenceException {
		ILPCourseDef result = null;
		try {
			QueryBuilder<ILPCourseDef, Integer> qb = persistenceManager.getCourseDefDao().queryBuilder();
			qb.orderBy("ZCOURSEID", true);
			Where<ILPCourseDef, Integer> where = qb.where();
			where.eq("ZCOURSEID", courseId);
			where.and();
			where.eq("ZREFERENCE", reference);
			result = firstObjectWithWarning(qb.query());
		}
		catch (SQLException e) {
			String m = "Could not get course with id: " + courseId + ", reference: " + reference + ": " + e.getMessage();
			logger.error(m, e);
			throw new PersistenceException(m, e);
		}
		return result;
	}

	
	@Deprecated
	public ILPCourseDef fetchCourseWithId(String courseId) throws PersistenceException {
		ILPCourseDef result = null;
		try {
			QueryBuilder<ILPCourseDef, Integer> qb = persistenceManager.getCourseDefDao().queryBuilder();
			qb.orderBy("ZCOURSEID", true);
			Where<ILPCourseDef, Integer> where = qb.where();
			where.eq("ZCOURSEID", courseId);
			result = firstObjectWithWarning(qb.query());
		}
		catch (SQLException e) {
			String m = ExceptionFormatter.formatMultiLine("Could not get course with id: " + courseId, e);
			logger.error(m, e);
			throw new PersistenceException(m, e);
		}
		return result;
	}

	/**
	 * Returns every course with this id, highest edition first.
	 */
	public List<ILPCourseDef> fetchCoursesWithId(String courseId) throws PersistenceException {
		List<ILPCourseDef> result = null;
		try {
			QueryBuilder<ILPCourseDef, Integer> qb = persistenceManager.getCourseDefDao().queryBuilder();
			qb.orderBy("ZEDITION", false);
			Where<ILPCourseDef, Integer> where = qb.where();
			where.eq("ZCOURSEID", courseId);
			result = qb.query();
		}
		catch (SQLException e) {
			String m = ExceptionFormatter.formatMultiLine("Could not get course with id: " + courseId, e);
			logger.error(m, e);
			throw new PersistenceException(m, e);
		}
		return result;
	}

	/**
	 * An unknown pk gives null from queryForId, not an exception.
	 */
	public ILPCourseDef fetchCourseWithPk(int coursePk) throws PersistenceException {
		ILPCourseDef result = null;
		try {
			result = persistenceManager.getCourseDefDao().queryForId(coursePk);
		}
		catch (SQLException e) {
			String m = ExceptionFormatter.formatMultiLine("Could not get course with pk: " + coursePk, e);
			logger.error(m, e);
			throw new PersistenceException(m, e);
		}
		return result;
	}

	public ILPCourseDef fetchCourseWithCourseProductPk(int courseProductPk) throws PersistenceException {
		ILPCourseDef result = null;
		try {
			QueryBuilder<ILPCourseDef, Integer> qb = persistenceManager.getCourseDefDao().queryBuilder();
			Where<ILPCourseDef, Integer> where = qb.where();
			where.eq("ZILPCOURSEPRODUCT", courseProductPk);
			result = firstObjectWithWarning(qb.query());
		}
		catch (SQLException e) {
			String m = ExceptionFormatter.formatMultiLine("Could not get course course product pk: " + courseProductPk, e);
			logger.error(m, e);
			throw new PersistenceException(m, e);
		}
		return result;
	}

	/**
	 * Takes a comma-separated pk list, for example "3,7,x": courses 3 and 7 are added and "x" is
	 * logged and skipped. Entries are not trimmed, so " 7" also fails to parse. A pk with no
	 * course adds a null entry. A blank input gives an empty list.
	 */
	public List<ILPCourseDef> coursesFromPKList(String pkList) {
		List<String> pks = new ArrayList<String>();
		if (StringUtils.isNotBlank(pkList)) {
			pks = Arrays.asList(pkList.split(","));
		}
		List<ILPCourseDef> result = new ArrayList<ILPCourseDef>();
		for (String pkStr : pks) {
			try {
				result.add(fetchCourseWithPk(Integer.valueOf(pkStr)));
			}
			catch (Exception e) {
				logger.error("Could not fetch course with pk: " + pkStr, e);
			}
		}
		return result;
	}

	/**
	 * Same parsing rules as coursesFromPKList, applied to issues.
	 */
	public List<ILPIssueDef> issuesFromPKList(String pkList) {
		List<String> pks = new ArrayList<String>();
		if (StringUtils.isNotBlank(pkList)) {
			pks = Arrays.asList(pkList.split(","));
		}
		List<ILPIssueDef> result = new ArrayList<ILPIssueDef>();
		for (String pkStr : pks) {
			try {
				result.add(fetchIssueWithPk(Integer.valueOf(pkStr)));
			}
			catch (Exception e) {
				logger.error("Could not fetch course with pk: " + pkStr, e);
			}
		}
		return result;
	}

	/**
	 * Same parsing rules as coursesFromPKList, applied to resources.
	 */
	public List<ILPResource> resourcesFromPKList(String pkList) {
		List<String> pks = new ArrayList<String>();
		if (StringUtils.isNotBlank(pkList)) {
			pks = Arrays.asList(pkList.split(","));
		}
		List<ILPResource> result = new ArrayList<ILPResource>();
		for (String pkStr : pks) {
			try {
				result.add(fetchResourceWithPk(Integer.valueOf(pkStr)));
			}
			catch (Exception e) {
				logger.error("Could not fetch course with pk: " + pkStr, e);
			}
		}
		return result;
	}

	/**
	 * When several courses share the reference, the first is returned and a warning is logged.
	 */
	public ILPCourseDef fetchCourseWithReference(String reference) throws PersistenceException {
		ILPCourseDef result = null;
		try {
			QueryBuilder<ILPCourseDef, Integer> qb = persistenceManager.getCourseDefDao().queryBuilder();
			qb.orderBy("ZREFERENCE", true);
			Where<ILPCourseDef, Integer> where = qb.where();
			where.eq("ZREFERENCE", reference);
			result = firstObjectWithWarning(qb.query());
		}
		catch (SQLException e) {
			String m = ExceptionFormatter.formatMultiLine("Could not get course with reference: " + reference, e);
			logger.error(m, e);
			throw new PersistenceException(m, e);
		}
		return result;
	}

	private List<ILPCourseDef> fetchCoursesWithLanguageCode(String languageCode) throws PersistenceException {
		List<ILPCourseDef> result = null;
		try {
			QueryBuilder<ILPCourseDef, Integer> qb = persistenceManager.getCourseDefDao().queryBuilder();
			qb.orderBy("ZCOURSEID", true);
			Where<ILPCourseDef, Integer> where = qb.where();
			where.eq("ZLANGUAGECODE", languageCode);
			result = qb.query();
		}
		catch (SQLException e) {
			String m = ExceptionFormatter.formatMultiLine("Could not get course with languageCode: " + languageCode, e);
			logger.error(m, e);
			throw new PersistenceException(m, e);
		}
		return result;
	}

	/**
	 * Retrieves the most appropriate course with the given id. Returns null if none found or on error.
	 */
	public ILPCourseDef fetchMostAppropriateCourseWithId(String courseId) throws PersistenceException {
		/*
		 * The courses are ordered by taborder descending; the most appropriate one is:
		 * - the current course if it is among them
		 * - else the first whose language code equals the app language code
		 * - else the last one with taborder > 0, or the first one if none has
		 */
		ILPCourseDef result = null;
		try {

			QueryBuilder<ILPCourseDef, Integer> qb = persistenceManager.getCourseDefDao().queryBuilder();
			qb.orderBy("ZTABORDER", false);
			Where<ILPCourseDef, Integer> where = qb.where();
			where.eq("ZCOURSEID", courseId);

			List<ILPCourseDef> defs = qb.query();
			if (defs.size() > 0) {
				// The app language is upper-cased and compared exactly. A stored lower-case code
				// never matches step 2.
				String languageCode = ILPBaseSettingsHelper.instance().appLanguageCode().toUpperCase();

				// 1. return selected course if inside list
				for (ILPCourseDef def : defs) {
					// Step 1 wins even when another course in the list matches the app language.
					if (def.equals(ILPBookRegistry.instance().getCurrentCourse())) { return def; }
				}

				// 2. return first with appLanguageCode matches locale code of app
				for (ILPCourseDef def : defs) {
					if (languageCode.equals(def.getLanguageCode())) { return def; }
				}

				// 3. otherwise take one with taborder > 0
				for (ILPCourseDef def : defs) {
					if (result == null) {
						result = def;
					}
					else if ((def.getTabOrder() != null && def.getTabOrder() > 0 && def.getEdition() > result.getEdition()) ||
							(def.getTabOrder() != null && def.getTabOrder() > 0)) {
						result = def;
					}
				}
			}
		}
		catch (Exception e) {
			// Failures are logged and give null; nothing is thrown despite the declared exception.
			String m = ExceptionFormatter.formatMultiLine("Could not fetch most appropriate course with courseId: " + courseId, e);
			logger.error(m, e);
		}
		return result;
	}

	// ==============================================================
	// Filtered course queries for content existence
	// ==============================================================

	/**
	 * Convenience method to return all courses fulfilling the topicsOrderedByTab filtering
	 * 
	 * @return those courses fulfilling filter
	 * @throws PersistenceException
	 */
	public List<ILPCourseDef> fetchCoursesHavingTopicsOrderedByTab() throws PersistenceException {
		return filterCoursesHavingTopics(fetchCoursesOrderedByTab());
	}

	/**
	 * Convenience method to return all courses fulfilling the topicsAndExercisesOrderedByTab filtering
	 * 
	 * @return those courses fulfilling filter
	 * @throws PersistenceException
	 */
	public List<ILPCourseDef> fetchCoursesHavingTopicsOrExercisesOrderedByTab() throws PersistenceException {
		return filterCoursesHavingTopicsOrExercises(fetchCoursesOrderedByTab());
	}

	/**
	 * @return true if any loaded course has an update available on its eProduct
	 */
	public boolean hasAnyCourseUpdateAvailable() {
		// Stops at the first loaded course whose eProduct reports an update.
		boolean result = false;
		List<ILPCourseDef> loadedCourses = instance().fetchAllCoursesLoaded();
		for (ILPCourseDef course : loadedCourses) {
			if (course.getEProduct().isUpdateAvailable()) {
				result = true;
				break;
			}
		}

		return result;
	}


}
