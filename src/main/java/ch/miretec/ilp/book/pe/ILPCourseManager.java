package ch.miretec.ilp.book.pe;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.fo.UIColor;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPBookTypes.ContentState;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.co.ILPMigrationManager;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.mo.ILPAbstractProduct;
import ch.miretec.ilp.book.mo.ILPAccount;
import ch.miretec.ilp.book.mo.ILPAgent;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAssetDefinition;
import ch.miretec.ilp.book.mo.ILPAssetProduct;
import ch.miretec.ilp.book.mo.ILPAssetTypeDefinition;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseDef_Group;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPCourseSeries;
import ch.miretec.ilp.book.mo.ILPDestinationDefinition;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPEProduct_Classification;
import ch.miretec.ilp.book.mo.ILPEnvironment;
import ch.miretec.ilp.book.mo.ILPEnvironmentConfig;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseDifficultyType;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseType;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseDefinition;
import ch.miretec.ilp.book.mo.ILPExerciseProduct;
import ch.miretec.ilp.book.mo.ILPExerciseTypeDefinition;
import ch.miretec.ilp.book.mo.ILPExercise_Classification;
import ch.miretec.ilp.book.mo.ILPExercise_Resource;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPGroup_User;
import ch.miretec.ilp.book.mo.ILPIdentityProvider;
import ch.miretec.ilp.book.mo.ILPImageZipDescriptor;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPIssueProduct;
import ch.miretec.ilp.book.mo.ILPLicense;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPLocalStoreItem;
import ch.miretec.ilp.book.mo.ILPMandant;
import ch.miretec.ilp.book.mo.ILPMandantConfig;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPOrderSystem;
import ch.miretec.ilp.book.mo.ILPPermissionDefinition;
import ch.miretec.ilp.book.mo.ILPPermissionProduct;
import ch.miretec.ilp.book.mo.ILPPermissionTypeDefinition;
import ch.miretec.ilp.book.mo.ILPProperty;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPResource.ResourceGroup;
import ch.miretec.ilp.book.mo.ILPResource.ResourceLocation;
import ch.miretec.ilp.book.mo.ILPResource.ResourceReference;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPScenario;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition_CourseDef;
import ch.miretec.ilp.book.mo.ILPScenarioElement;
import ch.miretec.ilp.book.mo.ILPScenarioElementResult;
import ch.miretec.ilp.book.mo.ILPScenarioSpecification;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPSharingTransaction_Group;
import ch.miretec.ilp.book.mo.ILPSharingTransaction_User;
import ch.miretec.ilp.book.mo.ILPSkuMapping;
import ch.miretec.ilp.book.mo.ILPSystemProperty;
import ch.miretec.ilp.book.mo.ILPTopic.TopicType;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopicDefinition;
import ch.miretec.ilp.book.mo.ILPTopicProduct;
import ch.miretec.ilp.book.mo.ILPTopicTypeDefinition;
import ch.miretec.ilp.book.mo.ILPTopic_Classification;
import ch.miretec.ilp.book.mo.ILPTopic_Resource;
import ch.miretec.ilp.book.mo.ILPTransientAggregatedNote;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.mo.SharingModel;
import ch.miretec.ilp.book.msg.ILPMessageContentType;
import ch.miretec.ilp.book.rm.ILPResourceManager;
import ch.miretec.ilp.book.scenario.ILPScenarioExerciseSearchManager;
import ch.miretec.ilp.book.search.ILPAnnotationAggregator;
import ch.miretec.ilp.book.search.ILPAnnotationPresentationStyle;
import ch.miretec.ilp.book.search.ILPAnnotationSettingsFilter;
import ch.miretec.ilp.book.search.ILPExerciseSettingsFilter;
import ch.miretec.ilp.book.search.ILPSearchItemAggregator;
import ch.miretec.ilp.book.search.ILPTopicSettingsFilter;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.ColumnArg;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.DatabaseConnection;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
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

			// Tracks whether eProductWhere already holds a clause. This lets and() go only between two
			// clauses, and the eProduct restriction is dropped when neither filter is given, so no
			// empty where is built.
			boolean appendedWhere = false;

			// Restrict the course products through their eProducts by language and mandant
			Where<ILPEProduct, Integer> eProductWhere = persistenceManager.getEProductDao().queryBuilder().where();
			if (StringUtils.isNotBlank(languageCode)) {
				eProductWhere.eq("ZLANGUAGECODE", languageCode);
				appendedWhere = true;
			}

			if (StringUtils.isNotBlank(mandantId)) {
				// Chained subqueries resolve a mandant identifier to mandants, then to mandant
				// configs, then to eProducts, then to course products.
				Where<ILPMandant, Integer> mandantWhere = persistenceManager.getMandantDao().queryBuilder().where();
				mandantWhere.eq("ZMANDANTIDENTIFIER", mandantId);

				Where<ILPMandantConfig, Integer> mandantConfigWhere = persistenceManager.getMandantConfigDao().queryBuilder().where();
				mandantConfigWhere.in("ZMANDANT", mandantWhere.query());

				if (appendedWhere) {
					eProductWhere.and();
				}
				eProductWhere = eProductWhere.in("ZMANDANTCONFIG", mandantConfigWhere.query());
				appendedWhere = true;
			}

			if (appendedWhere) {
				where.and().in("ZEPRODUCT", eProductWhere.query());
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
			final PreparedQuery<ILPIssueDef> preparedQuery = where.prepare();
			return firstObjectWithWarning(persistenceManager.getIssueDefDao().query(preparedQuery));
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
		return where.query();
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
		List<ILPIssueDef> grantedIssues = new ArrayList<>();
		if (courseDef == null) {
			return grantedIssues;
		}

		List<ILPIssueDef> allIssues = new ArrayList<>();
		try {
			allIssues = instance.fetchAllIssuesOfCourse_courseReference(courseDef.getCourseId(), courseDef.getReference());
		} catch (PersistenceException e) {
			logger.error("Could not fetch issues from course, courseId: " + courseDef.getCourseId());
		}

		for (final ILPIssueDef issueDef : allIssues) {
			if (ILPBookHelper.hasIssueBeenGranted(issueDef)) {
				grantedIssues.add(issueDef);
			}
		}
		return grantedIssues;
	}

	/*
	 * Query and deinstall helpers for courses, issues, topics and exercises, all going through the
	 * shared persistence manager's DAOs. Methods that throw wrap the SQLException in
	 * PersistenceException after logging it. The set, check and count methods below log and fall back
	 * instead.
	 */

	public List<ILPIssueDef> fetchAllDeferredSyncIssues() throws PersistenceException {
		try {
			return persistenceManager.getIssueDefDao().queryBuilder().where().eq("ZDEFERREDSYNC", true).query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get deferredSync issues", e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	public void setAllIssuesDeferredOfCourse(final ILPCourseDef course, final boolean value) {
		try {
			UpdateBuilder<ILPIssueDef, Integer> builder = persistenceManager.getIssueDefDao().updateBuilder();
			builder.where().eq("ZCOURSE", course.getPk());
			// One UPDATE covers every issue of the course. On failure it is only logged, so the
			// caller is not told and issues keep their old value.
			builder.updateColumnValue("ZDEFERREDSYNC", value);
			int result = builder.update();
			logger.info("Set all issues of course: " + course + ", to deferred: " + value + ". Totally " + result + " issues updated.");
		} catch (SQLException e) {
			logger.error("Could not set all deferred fields of course: " + course + ", to value: " + value, e);
		}
	}

	public boolean hasCourseDeferredIssues(final ILPCourseDef course) {
		boolean result = false;
		try {
			// Returns false both when no deferred issue exists and when the count query fails.
			Where<ILPIssueDef, Integer> where = persistenceManager.getIssueDefDao().queryBuilder().where();
			where.eq("ZCOURSE", course.getPk()).and().eq("ZDEFERREDSYNC", true);
			long count = where.countOf();
			result = (count > 0);
		} catch (SQLException e) {
			logger.error("Could not check if course has deferred issues: " + course, e);
		}
		return result;
	}

	public ILPResource fetchFirstResourceInIssue(final ILPIssueDef issue) throws PersistenceException {
		ILPTopic topic = this.fetchFirstTopicInIssue(issue);
		return topic.getResource();
	}

	// MARK: Touch Methods

	/**
	 * Updates the touch date for this issue to the current time.
	 */
	public void touchIssue(final ILPIssueDef issue) throws PersistenceException {
		// The touch date is set in memory first, so if the update fails the object keeps the new
		// date while the stored row does not.
		issue.setTouchDate(new DateTime());
		try {
			persistenceManager.getIssueDefDao().update(issue);
		} catch (SQLException e) {
			String message = "Could not update touchDate of issue: " + issue;
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	// MARK: Deinstall Course Methods

	public void deinstallAllCourses(final ILPProgressIndicator indicator) throws PersistenceException {
		List<ILPCourseDef> courses = this.fetchAllCourses();
		// Stops at the first course whose deinstall throws. Later courses are left installed.
		for (ILPCourseDef course : courses) {
			this.deinstallCourse(course, indicator);
		}
	}

	public void deinstallCourse(final ILPCourseDef course, final ILPProgressIndicator indicator) throws PersistenceException {
		CloseableIterator<ILPIssueDef> iterator = course.getIssues().closeableIterator();
		try {
			logger.info(String.format(Locale.ENGLISH, "Deinstalling course: %s, %s, %s", course.getCourseId(), course.getReference(), course.getLanguageCode()));

			int count = course.getIssues().size();
			int i = 0;
			// A failing issue is logged and skipped, so one broken issue does not stop the rest of
			// the course from being removed.
			while (iterator.hasNext()) {
				ILPIssueDef issue = iterator.next();
				try {
					this.deinstallIssue(issue);
				} catch (Exception e) {
					logger.error("Could not deinstall issue: " + issue);
				}
				if (indicator != null) {
					// Progress is reported before i advances. With 4 issues it reports 0, 0.25,
					// 0.5 and 0.75. When no indicator is given, i is not advanced at all.
					indicator.setProgress(i * (1.0f / count));
					i++;
				}
			}

			// remove the course's tmp files
			logger.info("Cleaning tmp folder");
			String booksTmpDirectory = SystemHelper.tmpDirectory() + "/" + course.getCourseId();
			FileHelper.removeFileAtPath(booksTmpDirectory);

			logger.info("Cleaning resourceSynch folder");
			String resourceSyncForCourseDirectory = ILPBookSettingsHelper.instance().resourceSynchDirForCourse(course);
			FileHelper.removeFileAtPath(resourceSyncForCourseDirectory);

			ILPMigrationManager.instance().removeMappingsForTargetCourse(course.getCourseProduct());

			course.getEProduct().setContentState(ILPBookTypes.ContentState.CONTENT_STATE_NOT_LOADED);
			persistenceManager.getCourseDefDao().update(course);
		} catch (Exception e) {
			String message = ExceptionFormatter.formatMultiLine("Could not deinstall course: " + course.getCourseId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		} finally {
			if (iterator != null) {
				try {
					iterator.close();
				} catch (Exception e) {
					logger.error("Could not close iterator: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * The order is notes, topics, resources, answers with exercises, blobs, then the issue row
	 * reset to not loaded. Only the topic and answer/exercise steps are transactional, so a
	 * failure in between leaves earlier steps applied.
	 */
	public void deinstallIssue(final ILPIssueDef issue) throws PersistenceException {
		try {
			this.deleteAllNotesOfIssue(issue);

			// Each transaction runs while holding the connection source's monitor, serialising it
			// with other code that locks the same object. Topic deletion is all or nothing.
			synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
				TransactionManager.callInTransaction(persistenceManager.getConnectionSource(),
						new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								deleteAllTopicsOfIssue(issue);
								return null;
							}
						});
			}

			this.deleteAllResourcesOfIssue(issue);

			synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
				// Answers and exercises are deleted in one transaction, so a failure rolls back
				// both.
				TransactionManager.callInTransaction(persistenceManager.getConnectionSource(),
						new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								deleteAllAnswersOfIssue_answerType_exerciseGroup(issue, ILPAnswer.AnswerType.ANSWER_TYPE_ANY, ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY);

								deleteRecursivelyAllExercisesOfIssue(issue);

								return null;
							}
						});
			}

			this.deleteBlobsOfIssue(issue);

			issue.setLastUpdate((DateTime) null);
			issue.setLastSync((DateTime) null);

			issue.getEProduct().setContentState(ILPBookTypes.ContentState.CONTENT_STATE_NOT_LOADED);

			persistenceManager.getIssueDefDao().update(issue);
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not deinstall issue: " + issue.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		} finally {
			// This runs on success and on failure, so the in-memory issue is reloaded from the
			// database either way.
			ILPPersistenceManager.instance().refreshIssue(issue);
		}
	}

	public void conditionallyCommit(int i, DatabaseConnection connection) {
		// Commits when i is a multiple of 50, including 0, so i = 0, 50, 100 commit and 1 to 49 do
		// not. Commit failures are logged and not rethrown.
		if ((i % 50) == 0) {
			try {
				connection.commit(null);
			} catch (SQLException e) {
				logger.error("Could not commit database connection", e);
			}
		}
	}

	// MARK: Processed Topic Methods

	public float percentProcessedTopicsOfIssue(ILPIssueDef issue) throws PersistenceException {
		// The result is a fraction from 0 to 1, not a percentage. For example, 3 processed of 12
		// gives 0.25. An issue with no topics gives 0 rather than dividing by zero.
		float topicsCount = this.countTopicsOfIssue(issue);
		float processedTopicsCount = this.countProcessedTopicsOfIssue(issue);
		if (topicsCount > 0) {
			return (processedTopicsCount / topicsCount);
		} else {
			return 0.0f;
		}
	}

	private QueryBuilder<ILPTopic, Integer> getTopicQueryBuilderForIssue(final ILPIssueDef issue, final ILPTopic.TopicType type) throws PersistenceException {
		Where<ILPTopic, Integer> where;
		QueryBuilder<ILPTopic, Integer> queryBuilder = persistenceManager.getTopicDao().queryBuilder();

		// Only the primary key column is selected, so entities read from this builder carry just
		// their key. It suits subqueries and counts.
		queryBuilder.selectColumns("Z_PK");

		try {
			where = queryBuilder.where();

			where.eq("ZISSUE", issue.getPk());

			// A null type means topics of every type.
			if (type != null) {
				where.and().eq("ZTYPE", type.getCode());
			}

		} catch (SQLException e) {
			logger.error("Could not query for topics of issue: " + issue, e);
			throw new PersistenceException(e);
		}

		return queryBuilder;
	}

	private QueryBuilder<ILPTopic, Integer> getTopicQueryBuilderForCourse(ILPCourseDef course, final ILPTopic.TopicType type) throws PersistenceException {
		Where<ILPTopic, Integer> where;
		// The issue query runs immediately while the builder is assembled, not when the returned
		// topic query executes.
		QueryBuilder<ILPIssueDef, Integer> issueQueryBuilder = getIssueQueryBuilder(course);
		QueryBuilder<ILPTopic, Integer> topicQueryBuilder = persistenceManager.getTopicDao().queryBuilder();

		topicQueryBuilder.selectColumns("Z_PK");

		try {
			where = topicQueryBuilder.where();
			where.in("ZISSUE", issueQueryBuilder.query());

			if (type != null) {
				where.and().eq("ZTYPE", type.getCode());
			}

		} catch (SQLException e) {
			logger.error("Could not query for topics of course: " + course, e);
			throw new PersistenceException(e);
		}

		return topicQueryBuilder;
	}

	// MARK: ILPTopic Methods

	public List<ILPTopic> fetchAllTopicsOfIssue(final ILPIssueDef issue) throws PersistenceException {
		List<ILPTopic> items;
		try {
			items = persistenceManager.getTopicDao().queryBuilder().orderBy("ZORDER", true).where()
					.eq("ZISSUE", issue.getPk())
					.query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get topics of issue: " + issue.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
		return items;
	}

	public List<ILPExercise> fetchAllExercisesOfIssue(final ILPIssueDef issue) throws PersistenceException {
		List<ILPExercise> items;
		try {
			items = persistenceManager.getExerciseDao().queryBuilder().orderBy("ZORDER", true).where()
					.eq("ZISSUE", issue.getPk())
					.query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get exercises of issue: " + issue.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
		return items;
	}

	public List<ILPTopic> fetchAllVisibleTopicsOfIssue(final ILPIssueDef issue) throws PersistenceException {
		List<ILPTopic> items;
		try {
			// or(2) turns each null-or-false pair into one clause. The isNull half is needed
			// because an SQL comparison with NULL is never true, so rows never flagged deleted or
			// hidden would otherwise drop out. Topics without a title are left out too.
			items = persistenceManager.getTopicDao().queryBuilder().orderBy("ZORDER", true).where()
					.isNull("ZTOPICDELETED").eq("ZTOPICDELETED", false).or(2)
					.and().isNull("ZHIDDEN").eq("ZHIDDEN", false).or(2)
					.and().eq("ZISSUE", issue.getPk())
					.and().isNotNull("ZTITLE")
					.query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get topics of issue: " + issue.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
		return items;
	}

	public List<ILPTopic> prepareFetchedResultsControllerWithTopicIndexOfIssue(final ILPIssueDef issue) throws PersistenceException {
		List<ILPTopic> items;
		try {
			items = persistenceManager.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where()
					.eq("ZISSUE", issue.getPk())
					.and().isNotNull("ZTITLE")
					.query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get not-empty topics of issue: " + issue.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
		return items;
	}

	/**
	 * This method returns the already processed topics of the issue that have a title.
	 */
	public List<ILPTopic> fetchAllProcessedTopicsFromIssue(final ILPIssueDef issue) throws PersistenceException {
		return fetchTopicsFromIssue_processed(issue, true);
	}


	public List<ILPTopic> fetchTopicsFromIssue_topicFilter(final ILPIssueDef issue, final ILPTopicSettingsFilter topicFilter) throws PersistenceException {
		List<ILPTopic> items;
		try {
			Where<ILPTopic, Integer> where = persistenceManager.getTopicDao().queryBuilder().orderBy("ZORDER", true).where();
			// ORMLite's where.and(n) joins the last n clauses, so every clause added below must
			// bump clauseCount exactly once. A miscount silently drops filters or fails the query.
			// An or() pair counts as one, because or() merges the clause before it with the one
			// after it.
			int clauseCount = 0;

			where.eq("ZISSUE", issue.getPk());
			clauseCount++;
			where.isNotNull("ZTITLE");
			clauseCount++;

			// The processed filter adds one clause or none. SHOW_TOPIC_PROCESSED_ALL leaves
			// processed state unfiltered.
			if (topicFilter.getProcessed() != ILPTopicSettingsFilter.ShowTopicProcessed.SHOW_TOPIC_PROCESSED_ALL) {
				if (topicFilter.getProcessed() == ILPTopicSettingsFilter.ShowTopicProcessed.SHOW_TOPIC_PROCESSED_READ) {
					where.eq("ZPROCESSED", true);
					clauseCount++;
				} else if (topicFilter.getProcessed() == ILPTopicSettingsFilter.ShowTopicProcessed.SHOW_TOPIC_PROCESSED_UNREAD) {
					// "not processed" or "null" count as a single clause
					where.eq("ZPROCESSED", false);
					where.or().isNull("ZPROCESSED");
					clauseCount++;
				}
			}

			if (topicFilter.getUserTopicShared() != ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_ALL) {
				if (topicFilter.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_OWN) {
					where.eq("ZUSERTOPIC", true);
					clauseCount++;
				} else if (topicFilter.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_RECEIVED) {
					where.eq("ZSHARINGTYPE", SharingModel.SharingType.SHARING_TYPE_RECEIVED.getCode());
					clauseCount++;
				} else if (topicFilter.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_SENT) {
					where.eq("ZSHARINGTYPE", SharingModel.SharingType.SHARING_TYPE_SENT.getCode());
					clauseCount++;
				}
			}

			// Bookmark filtering applies only when selected. An unselected bookmark filter shows
			// bookmarked and unbookmarked topics alike.
			if (topicFilter.isBookmarkedSelected()) {
				where.eq("ZBOOKMARKED", true);
				clauseCount++;
			}

			// Classification filter predicates
			List<ILPClassification> selectedClassifications = topicFilter.getSelectedClassifications();
			// Topic keys are gathered across all selected classifications, so a topic in any of
			// them passes. Duplicates are harmless inside IN.
			if (selectedClassifications != null && !selectedClassifications.isEmpty()) {
				List<Integer> topicIds = new ArrayList<>();
				for (ILPClassification classification : selectedClassifications) {
					List<ILPTopic> topics = persistenceManager.lookupTopicsForClassification(classification, issue);
					for (ILPTopic topic : topics) {
						topicIds.add(topic.getPk());
					}
				}

				where.in("Z_PK", topicIds);
				clauseCount++;
			}

			// combine all collected clauses with AND
			where.and(clauseCount);
			items = where.query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get unprocessed topics of issue: " + issue.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
		return items;
	}

	/**
	 * This method returns the processed or the not processed topics of the issue that have a title.
	 */
	public List<ILPTopic> fetchTopicsFromIssue_processed(final ILPIssueDef issue, final boolean processed) throws PersistenceException {
		List<ILPTopic> items;
		try {
			Where<ILPTopic, Integer> where = persistenceManager.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where();
			// Both branches add exactly three top-level clauses, matching where.and(3) below. In
			// the unprocessed branch, the false-or-null pair merges into one clause, so topics
			// never marked processed are included.
			if (processed == true) {
				where.eq("ZISSUE", issue.getPk());
				where.isNotNull("ZTITLE");
				where.eq("ZPROCESSED", true);

			} else {
				where.eq("ZISSUE", issue.getPk());
				where.isNotNull("ZTITLE");
				where.eq("ZPROCESSED", false).or().isNull("ZPROCESSED");
			}

			where.and(3);
			items = where.query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get unprocessed topics of issue: " + issue.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
		return items;
	}

	public long countAliasesForTopic(final ILPTopic topic) {
		long count;
		try {
			count = persistenceManager.getTopicDao().queryBuilder().where()
					.eq("ZALIASFOR", topic.getPk())
					.countOf();
		} catch (SQLException e) {
			// A failed count is reported as 0 aliases.
			logger.error("Could not count aliasTopics for topic: " + topic, e);
			count = 0;
		}
		return count;
	}

	/**
	 * This matches ZPROCESSED = 0 only. Rows where ZPROCESSED is null are not returned, unlike
	 * fetchTopicsFromIssue_processed(issue, false).
	 */
	public List<ILPTopic> prepareFetchedResultsControllerWithUnprocessedTopicIndexOfIssue(final ILPIssueDef issue) throws PersistenceException {
		List<ILPTopic> items;
		try {
			items = persistenceManager.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where()
					.eq("ZISSUE", issue.getPk())
					.and().isNotNull("ZTITLE")
					.and().eq("ZPROCESSED", 0)
					.query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get unprocessed topics of issue: " + issue.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
		return items;
	}

	public List<ILPTopic> prepareFetchedResultsControllerWithTopicIndexNotEmptyOfIssue_sectionKeyPath(final ILPIssueDef issue, String sectionKeyPath) throws PersistenceException {
		List<ILPTopic> items;
		try {
			items = persistenceManager.getTopicDao().queryBuilder().orderBy("ZORDER", true).where()
					.eq("ZISSUE", issue.getPk())
					.and().isNotNull("ZTITLE")
					.query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get not-empty topics of issue: " + issue.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
		return items;
	}

	public List<ILPTopic> prepareFetchedResultsControllerWithTopicBookmarksOfIssue(final ILPIssueDef issue) throws PersistenceException {
		List<ILPTopic> items;
		try {
			items = persistenceManager.getTopicDao().queryBuilder().orderBy("ZORDER", true).where()
					.eq("ZISSUE", issue.getPk())
					.and().isNotNull("ZTITLE")
					.and().eq("ZBOOKMARKED", true)
					.query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get bookmarked topics of issue: " + issue.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
		return items;
	}

	public List<ILPTopic> prepareFetchedResultsControllerWithTopicBookmarksOfCourse(final ILPCourseDef course) throws PersistenceException {
		return prepareFetchedResultsControllerWithTopicBookmarksOfCourseOrderBy(course, "ZORDER", true);
	}

	public List<ILPTopic> prepareFetchedResultsControllerWithTopicBookmarksOfCourseOrderBy(final ILPCourseDef course, String order, boolean ascending) throws PersistenceException {
		List<ILPTopic> items;
		try {
			items = new ArrayList<>();
			List<Integer> courseIds = new ArrayList<Integer>();
			// Issue keys of the course are collected first, and topics are then matched with IN on
			// ZISSUE. The order column name is passed straight into ORDER BY.
			for (ILPIssueDef issue : course.getIssues()) {
				courseIds.add(issue.getPk());
			}
			items.addAll(persistenceManager.getTopicDao().queryBuilder().orderBy(order, ascending).where()
					.in("ZISSUE", courseIds)
					.and().isNotNull("ZTITLE")
					.and().eq("ZBOOKMARKED", true)
					.query());
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get bookmarked topics of course: " + course.getCourseId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
		return items;
	}

	public List<ILPExercise> prepareFetchedResultsControllerWithExerciseBookmarksOfCourse(final ILPCourseDef course) throws PersistenceException {
		return prepareFetchedResultsControllerWithExerciseBookmarksOfCourseOrderBy(course, "ZORDER", true);
	}

	public List<ILPExercise> prepareFetchedResultsControllerWithExerciseBookmarksOfCourseOrderBy(final ILPCourseDef course, String order, boolean ascending) throws PersistenceException {
		List<ILPExercise> items;
		try {
			items = new ArrayList<>();
			List<Integer> courseIds = new ArrayList<Integer>();
			for (ILPIssueDef issue : course.getIssues()) {
				courseIds.add(issue.getPk());
			}
			// An exercise counts as bookmarked when it has any bookmark colour index. This catches
			// every exception, not only SQLException.
			items.addAll(persistenceManager.getExerciseDao().queryBuilder().orderBy(order, ascending).where()
					.in("ZISSUE", courseIds)
					.and().isNotNull("ZTITLE")
					.and().isNotNull("ZBOOKMARKCOLORINDEX")
					.query());
		} catch (Exception e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get bookmarked exercises of course: " + course.getCourseId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
		return items;
	}

	private List<ILPTopic> prepareFetchedResultsControllerWithLastAccessedTopicsOfIssue_maxNumbers(final ILPIssueDef issue, Long maxNumbers) throws PersistenceException {
		List<ILPTopic> items;
		try {
			// Newest access first, capped at maxNumbers. Topics never accessed (null ZLASTACCESS)
			// are excluded.
			items = persistenceManager.getTopicDao().queryBuilder().orderBy("ZLASTACCESS", false).limit(maxNumbers).where()
					.eq("ZISSUE", issue.getPk())
					.and().isNotNull("ZLASTACCESS")
					.query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get last accessed topics of issue: " + issue.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
		return items;
	}

	public List<ILPTopic> prepareFetchedResultsControllerWithOwnUserTopicsOfIssue(final ILPIssueDef issue) throws PersistenceException {
		List<ILPTopic> items;
		try {
			// SQL ne() is not true for NULL, so isNull is needed to keep topics with no sharing
			// type. The result is own user topics that are unshared or sent, excluding received
			// ones.
			items = persistenceManager.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where()
					.isNull("ZSHARINGTYPE").ne("ZSHARINGTYPE", SharingModel.SharingType.SHARING_TYPE_RECEIVED.getCode()).or(2)
					.and().eq("ZISSUE", issue.getPk())
					.and().eq("ZUSERTOPIC", true)
					.query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get user topics of issue: " + issue.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
		return items;
	}

	/*
	 * Manages courses.
	 */

	/**
	 * The topics to download for the specified issue (to synchronize).
	 *
	 * @param issueDef Issue for which to fetch the topics to download.
	 * @return The topics to download for the issue (to synchronize) (never <code>null</code>).
	 */
	public List<ILPTopic> prepareFetchedResultsControllerWithTopicsToSynchronizeOfIssue(ILPIssueDef issueDef) throws PersistenceException {
		try {
			// The four isNotNull clauses are joined by or(4), and that group is ANDed with the
			// issue match. A topic is returned if any one of the bookmarked, selected, processed
			// or deleted columns is set, which includes deleted topics. Results are ordered by
			// ZORDER.
			return this.persistenceManager.getTopicDao().queryBuilder()
					.orderBy("ZORDER", true)
					.where()
					.isNotNull("ZBOOKMARKED")
					.isNotNull("ZSELECTED")
					.isNotNull("ZPROCESSED")
					.isNotNull("ZTOPICDELETED")
					.or(4)
					.and()
					.eq("ZISSUE", issueDef.getPk())
					.query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get user topics of issue: " + issueDef.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * The issues of the course which are downloadable.
	 *
	 * @param courseReference The course reference of the courseId.
	 * @param courseId The course to download issues from.
	 * @return The downloadable issues of the course: <code>ILPIssueDef</code> objects.
	 */
	public List<ILPIssueDef> prepareFetchedResultsControllerWithDownloadabledIssuesOfCourseId_courseReference(String courseId, String courseReference) throws PersistenceException {
		try {
			ILPCourseDef courseDef = this.fetchCourseWithId_reference(courseId, courseReference);
			return this.persistenceManager.getIssueDefDao().queryBuilder()
					.orderBy("ZORDER", true)
					.where()
					.eq("ZCOURSE", courseDef.getPk())
					.and()
					.eq("ZAVAILABLEFORDOWNLOAD", true)
					.query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get downloadable issues of course: " + courseId, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * Downloadable resources of the specified issue (to synchronize).
	 *
	 * @param issueDef Issue for which to fetch the resources to download.
	 * @return The downloadable resources of the specified issue: <code>ILPResource</code> objects (never <code>null</code>).
	 */
	private List<ILPResource> prepareFetchedResultsControllerWithDownloadableResourcesOfIssue(ILPIssueDef issueDef) throws PersistenceException {
		try {
			// Each q.eq/q.or call adds a clause to the Where, and and/or combine the clauses given
			// to them. The result is: this issue, AND a location equal to one of the four listed
			// codes. Rows are sorted by media type.
			Where<ILPResource, Integer> q = this.persistenceManager.getResourceDao().queryBuilder()
					.orderBy("ZMEDIATYPE", true)
					.where();
			q.and(q.eq("ZISSUE", issueDef.getPk()),
					q.or(q.eq("ZRESOURCELOCATION", ILPResource.ResourceLocation.RESOURCE_LOCATION_ASSET_LOCAL.getCode()),
							q.eq("ZRESOURCELOCATION", ILPResource.ResourceLocation.RESOURCE_LOCATION_ASSET_SERVER.getCode()),
							q.eq("ZRESOURCELOCATION", ILPResource.ResourceLocation.RESOURCE_LOCATION_MEDIA_EDIT_LOCAL.getCode()),
							q.eq("ZRESOURCELOCATION", ILPResource.ResourceLocation.RESOURCE_LOCATION_MEDIA_EDIT_SERVER.getCode())
					));
			return q.query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get downloadable resources of issue: " + issueDef.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * Downloadable resources of issues of the specified COURSE (to synchronize).
	 *
	 * @param courseDef Course for which to fetch the resources to download.
	 * @return The downloadable resources of the course: <code>ILPResource</code> objects (never <code>null</code>).
	 */
	public List<ILPResource> prepareFetchedResultsControllerWithDownloadableResourcesOfCourse(ILPCourseDef courseDef) throws PersistenceException, SQLException {
		// This runs one resource query per issue of the course and appends the results in the
		// order the issues are iterated. Within each issue, the rows keep the media-type order
		// from the query above.
		try {
			Collection<ILPIssueDef> issues = courseDef.getIssues();
			List<ILPResource> resourcesToDownload = new ArrayList<ILPResource>();
			for (ILPIssueDef issueDef : issues) {
				resourcesToDownload.addAll(this.prepareFetchedResultsControllerWithDownloadableResourcesOfIssue(issueDef));
			}
			return resourcesToDownload;
		} catch (PersistenceException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get downloadable resources of course: " + courseDef.getCourseId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * Returns null both for a missing pk and for a failed query; the failure is only logged.
	 */
	public ILPTopic fetchTopicWithPk(int pk) {
		try {
			return this.persistenceManager.getTopicDao().queryForId(pk);
		} catch (Exception e) {
			logger.error("Could not fetch topic with pk: " + pk, e);
		}
		return null;
	}

	/**
	 * This finds a topic that is not deleted (NULL or false), has the given node id, and belongs
	 * to any issue of the course. Returns null both when nothing matches and when the query fails;
	 * failures are only logged.
	 */
	public ILPTopic fetchTopicWithNodeId(String nodeId, ILPCourseDef curCourse) {
		try {
			return this.firstObject(this.persistenceManager.getTopicDao().queryBuilder()
					.where()
					.isNull("ZTOPICDELETED")
					.eq("ZTOPICDELETED", false)
					.or(2)
					.and()
					.eq("ZNODEID", nodeId)
					.and()
					.in("ZISSUE", this.getIssueQueryBuilder(curCourse).query())
					.query());
		} catch (Exception e) {
			logger.error("Could not fetch topic with nodeId: " + nodeId, e);
		}
		return null;
	}

	/**
	 * This searches across all issues and includes deleted topics. It returns an empty list on
	 * failure, so an empty result does not mean there is no match.
	 */
	public List<ILPTopic> fetchTopicsWithNodeId(String nodeId) {
		try {
			return this.persistenceManager.getTopicDao().queryBuilder()
					.where()
					.eq("ZNODEID", nodeId)
					.query();
		} catch (Exception e) {
			logger.error("Could not fetch topics with nodeId: " + nodeId, e);
		}
		return new ArrayList<ILPTopic>();
	}

	public List<ILPTopic> fetchAllTopicsHavingNodeIdsFromIssue(ILPIssueDef issue) {
		try {
			return this.persistenceManager.getTopicDao().queryBuilder()
					.orderBy("ZORDER", true)
					.where()
					.eq("ZISSUE", issue.getPk())
					.and()
					.isNotNull("ZNODEID")
					.query();
		} catch (Exception e) {
			logger.error("Could not fetch exercises with not empty nodeIds from issue: " + issue, e);
		}
		return new ArrayList<ILPTopic>();
	}

	public ILPTopic fetchAnyTopicWithNodeId(String nodeId) {
		try {
			// fetchTopicsWithNodeId already catches its own failures, so this catch only covers
			// firstObject.
			return this.firstObject(this.fetchTopicsWithNodeId(nodeId));
		} catch (Exception e) {
			logger.error("Could not fetch topic with nodeId: " + nodeId, e);
		}
		return null;
	}

	/**
	 * Of the selected topics in the issue, this returns the one with the lowest ZORDER. Any
	 * exception, not only SQLException, becomes a PersistenceException.
	 */
	public ILPTopic fetchSelectedTopicFromIssue(ILPIssueDef issueDef) throws PersistenceException {
		try {
			return this.firstObject(this.persistenceManager.getTopicDao().queryBuilder()
					.orderBy("ZORDER", true)
					.where()
					.eq("ZISSUE", issueDef.getPk())
					.and()
					.eq("ZSELECTED", true)
					.query());
		} catch (Exception e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get selected topic of issue: " + issueDef, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	private List<ILPTopic> fetchAllSelectedTopicsFromIssue(ILPIssueDef issueDef) throws PersistenceException {
		try {
			return this.persistenceManager.getTopicDao().queryBuilder()
					.orderBy("ZORDER", true)
					.where()
					.eq("ZISSUE", issueDef.getPk())
					.and()
					.eq("ZSELECTED", true)
					.query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get selected topics of issue: " + issueDef.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	public List<ILPTopic> fetchTopicsWithTitle_level_issue(String title, int level, ILPIssueDef issueDef) throws PersistenceException {
		try {
			// The title is bound through a SelectArg so it goes to the database as a parameter and
			// is not written into the SQL text. Quotes in titles therefore need no escaping. The
			// value only has to be set before query() runs.
			SelectArg reference = new SelectArg();
			Where<ILPTopic, Integer> where = this.persistenceManager.getTopicDao()
					.queryBuilder()
					.orderBy("ZORDER", true)
					.where()
					.eq("ZISSUE", issueDef.getPk())
					.and()
					.eq("ZTITLE", reference)
					.and()
					.eq("ZLEVEL", level);
			reference.setValue(title);
			return where.query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get topics of issue: " + issueDef.getIssueId() + " with title: " + title + " and level: " + level, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	public List<ILPTopic> fetchTopicsWithTitle_issue(String title, ILPIssueDef issueDef) throws PersistenceException {
		try {
			SelectArg reference = new SelectArg();
			// Unlike fetchTopicsWithTitle_level_issue, this excludes deleted topics: ZTOPICDELETED
			// must be NULL or false.
			Where<ILPTopic, Integer> where = this.persistenceManager.getTopicDao()
					.queryBuilder()
					.orderBy("ZORDER", true)
					.where()
					.isNull("ZTOPICDELETED")
					.eq("ZTOPICDELETED", false)
					.or(2)
					.and()
					.eq("ZISSUE", issueDef.getPk())
					.and()
					.eq("ZTITLE", reference);
			reference.setValue(title);
			return where.query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get topics of issue: " + issueDef.getIssueId() + " with title: " + title, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	public ILPTopic fetchTopicWithTitle_issue(String title, ILPIssueDef issueDef) throws PersistenceException {
		return this.firstObjectWithWarning(this.fetchTopicsWithTitle_issue(title, issueDef));
	}

	private List<ILPTopic> fetchAllLastAccessTopicsFromIssue(ILPIssueDef issueDef) throws PersistenceException {
		return this.prepareFetchedResultsControllerWithLastAccessedTopicsOfIssue_maxNumbers(issueDef, null);
	}

	/**
	 * All topics sharing one ZORDER, sorted by ZSUBORDER. Callers that take the first row get the
	 * lowest sub-order.
	 */
	public List<ILPTopic> fetchTopicsWithOrder_issue(Integer order, ILPIssueDef issueDef) throws PersistenceException {
		try {
			return this.persistenceManager.getTopicDao().queryBuilder()
					.orderBy("ZSUBORDER", true)
					.where()
					.eq("ZISSUE", issueDef.getPk())
					.and()
					.eq("ZORDER", order)
					.query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get topic with order: " + order + " of issue: " + issueDef.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	public ILPTopic fetchFirstTopicWithOrder_issue(Integer order, ILPIssueDef issueDef) throws PersistenceException {
		return this.firstObject(this.fetchTopicsWithOrder_issue(order, issueDef));
	}

	/**
	 * Get a topic by order and corresponding subOrder.
	 *
	 * @param order     Order of topic.
	 * @param subOrder  SubOrder of topic.
	 * @param issueDef  Issue of topic.
	 * @param testValue If there are more than 1 topic found, prefers the topic with empty reference.
	 * @return Topic if found, <code>null</code> otherwise.
	 */
	public ILPTopic fetchTopicWithOrder_subOrder_issue_preferEmptyReference(Integer order, Integer subOrder, ILPIssueDef issueDef, boolean testValue) throws PersistenceException {
		// A null or 0 subOrder means the topic itself, so the lookup falls back to the first topic
		// with that order, sorted by sub-order. testValue plays no part in that case.
		try {
			if (subOrder != null && subOrder != 0) {
				List<ILPTopic> topics = this.persistenceManager.getTopicDao().queryBuilder()
						.where()
						.eq("ZISSUE", issueDef.getPk())
						.and()
						.eq("ZORDER", order)
						.and()
						.eq("ZSUBORDER", subOrder)
						.query();
				if (topics != null && topics.size() == 1) {
					return topics.get(0);
				} else {
					// This query has no orderBy, so "first" means the order in which the database
					// returns the rows. StringUtils.isEmpty treats both null and "" as an empty
					// reference.
					if (topics.size() > 1 && testValue) {
						for (ILPTopic topic : topics) {
							if (StringUtils.isEmpty(topic.getReference())) {
								logger.warn("More than one object found (" + topics.size() + "), returning first with empty reference: " + topic);
								return topic;
							}
						}
						return topics.get(0); // just return first
					} else {
						return this.firstObjectWithWarning(topics);
					}
				}
			} else {
				return this.fetchFirstTopicWithOrder_issue(order, issueDef);
			}
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get topic with order: " + order + " of issue: " + issueDef.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	public ILPTopic fetchTopicWithOrder_subOrder_level_issue(Integer order, Integer subOrder, Integer level, ILPIssueDef issueDef) throws PersistenceException {
		try {
			// The fallback for a missing sub-order ignores level as well as subOrder.
			if (subOrder != null && subOrder != 0) {
				List<ILPTopic> topics = this.persistenceManager.getTopicDao().queryBuilder()
						.where()
						.eq("ZISSUE", issueDef.getPk())
						.and()
						.eq("ZORDER", order)
						.and()
						.eq("ZSUBORDER", subOrder)
						.and()
						.eq("ZLEVEL", level)
						.query();
				if (topics != null && topics.size() == 1) {
					return topics.get(0);
				} else {
					return this.firstObjectWithWarning(topics);
				}
			} else {
				return this.fetchFirstTopicWithOrder_issue(order, issueDef);
			}
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get topic with order: " + order + ", level + " + level + " of issue: " + issueDef.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	public ILPTopic fetchTopicWithOrder_subOrder_accessPath_issue(Integer order, Integer subOrder, String accessPath, ILPIssueDef issueDef) throws PersistenceException {
		try {
			// The fallback for a missing sub-order ignores accessPath as well as subOrder.
			if (subOrder != null && subOrder != 0) {
				List<ILPTopic> topics = this.persistenceManager.getTopicDao().queryBuilder()
						.where()
						.eq("ZISSUE", issueDef.getPk())
						.and()
						.eq("ZORDER", order)
						.and()
						.eq("ZSUBORDER", subOrder)
						.and()
						.eq("ZACCESSPATH", accessPath)
						.query();
				if (topics != null && topics.size() == 1) {
					return topics.get(0);
				} else {
					return this.firstObjectWithWarning(topics);
				}
			} else {
				return this.fetchFirstTopicWithOrder_issue(order, issueDef);
			}
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get topic with order: " + order + ", accessPath + " + accessPath + " of issue: " + issueDef.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * With ascending true this returns the next topic in reading order; with false it returns the
	 * previous one. A null subOrder on the given topic counts as 0.
	 */
	public ILPTopic fetchSuccessorOfTopic_ascending(ILPTopic topic, boolean ascending) throws PersistenceException {
		try {
			try {
				Where<ILPTopic, Integer> where = this.persistenceManager.getTopicDao()
						.queryBuilder()
						.orderBy("ZORDER", ascending)
						.orderBy("ZSUBORDER", ascending)
						.where();
				Integer subOrder = topic.getSubOrder();
				if (subOrder == null) {
					subOrder = 0;
				}
				// Forward step: either the same ZORDER with a larger ZSUBORDER, or any larger
				// ZORDER. A row with a NULL ZSUBORDER never satisfies the gt comparison, so from
				// order 3 with subOrder 0 the next row is 3/1 if it exists, otherwise the first
				// row of order 4 or above.
				if (ascending) {
					where.or(
							where.and(where.eq("ZORDER", topic.getOrder()),
									where.gt("ZSUBORDER", subOrder)),
							where.gt("ZORDER", topic.getOrder()));
				} else {
					// When the topic has no sub-order or is an alias, the step back skips the rest
					// of its own ZORDER and goes to a strictly lower order. Otherwise a lower
					// sub-order in the same order qualifies, and so does the NULL-sub-order row of
					// that order. For example, from 3/2 the candidates are 3/1, then the head row
					// of order 3, then orders below 3.
					if (subOrder == 0 || topic.getAliasFor() != null) {
						where.lt("ZORDER", topic.getOrder());
					} else {
						where.or(
								where.and(where.eq("ZORDER", topic.getOrder()),
										where.or(
												where.lt("ZSUBORDER", subOrder),
												where.isNull("ZSUBORDER"))),
								where.lt("ZORDER", topic.getOrder()));
					}
				}
				where.and(where,
						where.and(
								where.eq("ZISSUE",
										topic.getIssue().getPk()),
								where.isNotNull("ZTITLE"),
								where.or(
										where.isNull("ZTOPICDELETED"),
										where.eq("ZTOPICDELETED", false)),
								where.isNull("ZALIASFOR")));
				return where.queryForFirst();
			} catch (SQLException e) {
				String message = ExceptionFormatter.formatMultiLine("Could not get successor of topic " + topic, e);
				logger.error(message, e);
				throw new PersistenceException(message, e);
			}
		} catch (Throwable e) {
			// unknown error
			return null;
		}
	}

	public ILPTopic fetchTopicWithReference_issue(String reference, ILPIssueDef issueDef) throws PersistenceException {
		try {
			// Deleted topics are excluded before alias topics are pruned. An alias is returned
			// only when no other topic carries the reference.
			List<ILPTopic> topics = this.persistenceManager.getTopicDao().queryBuilder()
					.where()
					.isNull("ZTOPICDELETED")
					.eq("ZTOPICDELETED", false)
					.or(2)
					.and()
					.eq("ZISSUE", issueDef.getPk())
					.and()
					.eq("ZREFERENCE", reference)
					.query();
			return this.firstObjectWithWarning(this.pruneAliasTopics(topics));
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not fetch topic with reference: " + reference + " of issue: " + issueDef.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	private List<ILPTopic> pruneAliasTopics(List<ILPTopic> list) {
		List<ILPTopic> prunedList = new ArrayList<ILPTopic>();
		// The input list is never modified; when non-alias topics exist, a new list is returned.
		for (ILPTopic t : list) {
			if (!t.isAliasTopic()) {
				prunedList.add(t);
			}
		}
		if (prunedList.isEmpty()) {
			return list; // only alias topics found: keep them rather than return none
		}
		return prunedList;
	}

	public ILPTopic fetchTopicWithReference_course(String reference, ILPCourseDef courseDef) throws PersistenceException {
		try {
			// Unlike the issue-level lookup, this matches deleted and alias topics too.
			return this.firstObjectWithWarning(this.persistenceManager.getTopicDao().queryBuilder()
					.where()
					.eq("ZREFERENCE", reference)
					.and()
					.in("ZISSUE", this.getIssueQueryBuilder(courseDef).query())
					.query());
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not fetch topic with reference: " + reference + " of course: " + courseDef, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	public ILPTopic fetchTopicWithReferenceLike_issue(String reference, ILPIssueDef issueDef) throws PersistenceException {
		try {
			// The reference is used as a raw LIKE pattern, so any % or _ wildcards come from the
			// caller. Without them the query behaves like an equality test.
			SelectArg referenceArg = new SelectArg();
			referenceArg.setValue(reference);
			List<ILPTopic> list = this.persistenceManager.getTopicDao().queryBuilder()
					.where()
					.eq("ZISSUE", issueDef.getPk())
					.and()
					.like("ZREFERENCE", referenceArg)
					.query();
			return this.firstObjectWithWarning(list);
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not fetch topic with reference like: " + reference + " of issue: " + issueDef.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	public ILPTopic fetchTopicWithReferenceLike_course(String reference, ILPCourseDef courseDef) throws PersistenceException {
		try {
			SelectArg referenceArg = new SelectArg();
			referenceArg.setValue(reference);
			List<ILPTopic> list = this.persistenceManager.getTopicDao().queryBuilder()
					.where()
					.like("ZREFERENCE", referenceArg)
					.and()
					.in("ZISSUE", this.getIssueQueryBuilder(courseDef).query())
					.query();
			return this.firstObjectWithWarning(list);
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not fetch topic with reference like: " + reference + " of course: " + courseDef, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	public ILPTopic fetchFirstTopicInIssue(ILPIssueDef inIssue) throws PersistenceException {
		return (ILPTopic) this.getFirstItem(inIssue.getTopics());
	}

	private Object getFirstItem(ForeignCollection<?> collection) {
		// Iterating a foreign collection this way reads rows from the database. The iterator must
		// be closed even when no element is read, which is why close is in finally.
		CloseableIterator<?> iterator = collection.closeableIterator();
		try {
			Object retVal = null;
			if (iterator != null) {
				if (iterator.hasNext()) {
					retVal = iterator.next();
				}
			}
			// Null for an empty collection; otherwise the first element in iteration order.
			return retVal;
		} finally {
			// to avoid connection leaks
			if (iterator != null) {
				try {
					iterator.close();
				} catch (IOException e) {
					// A close failure is only logged, so the element already read is still
					// returned.
					logger.warn("Could not close iterator of items: " + e.getMessage());
				}
			}
		}
	}

	public ILPTopic fetchTopicWithResourceHavingHRefIgnoreCase_issueOrFirstIssue(String reference, ILPIssueDef issue) throws PersistenceException {
		ILPResource fetchedResource = this.fetchResourceWithHRefIgnoreCase_issueOrFirstIssue(reference, issue);
		// Returns null when no resource matches the href in the issue or the first issue.
		if (fetchedResource != null) {
			ILPTopic topic = fetchedResource.getTopic();
			this.persistenceManager.refreshTopic(topic);
			return fetchedResource.getTopic();
		}
		return null;
	}

	/**
	 * The exact tag match runs first and ignores deleted topics. Only if it finds nothing, and the
	 * tag does not start with "|", is the tag searched as one entry of a pipe-delimited list.
	 */
	public ILPTopic fetchTopicWithTag_issue(String tag, ILPIssueDef issueDef) throws PersistenceException {
		try {
			SelectArg reference = new SelectArg();
			Where<ILPTopic, Integer> where = this.persistenceManager.getTopicDao()
					.queryBuilder()
					.orderBy("ZORDER", true)
					.where()
					.isNull("ZTOPICDELETED")
					.eq("ZTOPICDELETED", false)
					.or(2)
					.and()
					.eq("ZISSUE", issueDef.getPk())
					.and()
					.eq("ZTAG", reference);
			reference.setValue(tag);
			List<ILPTopic> topics = where.query();
			if (topics.size() == 0) {
				if (!tag.startsWith("|")) {
					// "%%" in the format string yields a literal "%". So "intro" becomes
					// "%|intro|%", which matches a stored tag such as "|basics|intro|". This LIKE
					// query does not exclude deleted topics. From here on, the error message shows
					// the rewritten pattern.
					tag = String.format("%%|%s|%%", tag);
					SelectArg likeReference = new SelectArg();
					Where<ILPTopic, Integer> whereLike = this.persistenceManager.getTopicDao()
							.queryBuilder()
							.orderBy("ZORDER", true)
							.where()
							.eq("ZISSUE", issueDef.getPk())
							.and()
							.like("ZTAG", likeReference);
					likeReference.setValue(tag);
					topics = whereLike.query();
				}
			}

			return this.firstObject(topics);
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get topic with tag: " + tag + " of issue: " + issueDef.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	public ILPTopic fetchTopicMatchingAnyTag_course(String tag, ILPCourseDef courseDef) throws PersistenceException {
		try {
			// A tag that already starts with "|" is used as the LIKE pattern unchanged. Any other
			// tag is wrapped to match one entry of a pipe-delimited list. A null tag fails here,
			// and the broad catch below turns that into a PersistenceException.
			if (!tag.startsWith("|")) {
				tag = String.format("%%|%s|%%", tag);
			}
			QueryBuilder<ILPIssueDef, Integer> issueQB = this.getIssueQueryBuilder(courseDef);
			SelectArg courseTag = new SelectArg();
			Where<ILPTopic, Integer> where = persistenceManager.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().like("ZTAG", courseTag).and().in("ZISSUE", issueQB.query());
			courseTag.setValue(tag);
			List<ILPTopic> topics = where.query();
			return this.firstObject(topics);
		} catch (Exception e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get topic matching tag: " + tag + " of course: " + courseDef.getCourseId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	public ILPTopic fetchTopicMatchingAnyTag_issue(String tag, ILPIssueDef issueDef) throws PersistenceException {
		try {
			if (!tag.startsWith("|")) {
				tag = String.format("%%|%s|%%", tag);
			}
			SelectArg courseTag = new SelectArg();
			Where<ILPTopic, Integer> where = persistenceManager.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().like("ZTAG", courseTag).and().eq("ZISSUE", issueDef.getPk());
			courseTag.setValue(tag);
			List<ILPTopic> topics = where.query();
			return this.firstObject(topics);
		} catch (Exception e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get topic matching tag: " + tag + " of issue: " + issueDef.getIssueId(), e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	private ILPTopic fetchFirstTopicWithPageNumber_issue(String pageNumber, ILPIssueDef issue) throws PersistenceException {
		return this.fetchTopicWithPageNumber_issue(pageNumber, issue, true);
	}

	private ILPTopic fetchLastTopicWithPageNumber_issue(String pageNumber, ILPIssueDef issue) throws PersistenceException {
		return this.fetchTopicWithPageNumber_issue(pageNumber, issue, false);
	}

	/*
	 * Topic lookups for issues and courses. Each query goes through the shared persistence manager's
	 * topic DAO. Most methods log SQL failures and rethrow them as PersistenceException; the
	 * hidden-topic fetchers instead log and return an empty result.
	 */

	////////////////////////////////////////////////////////////
	// MARK: - Fetching
	////////////////////////////////////////////////////////////

	private ILPTopic fetchTopicWithPageNumber_issue(String pageNumber, ILPIssueDef issue, boolean first) throws PersistenceException {
		try {
			SelectArg pageNumberSelectArg = new SelectArg(pageNumber);
			List<ILPTopic> topics = persistenceManager.getTopicDao().queryBuilder().where().eq("ZPAGENUMBER", pageNumberSelectArg).and().eq("ZISSUE", issue.getPk())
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
		try {
			QueryBuilder<ILPIssueDef, Integer> issueSubQuery = getIssueQueryBuilder(course);

			SelectArg pageNumberSelectArg = new SelectArg(pageNumber);
			// issueSubQuery.query() loads the course's issues first. The topic query then matches
			// against that list with IN.
			List<ILPTopic> topics = persistenceManager.getTopicDao().queryBuilder().where().eq("ZPAGENUMBER", pageNumberSelectArg).and().in("ZISSUE", issueSubQuery.query()).query();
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
			final SelectArg accessPathSelectArg = new SelectArg();
			// or(2) joins the two clauses before it, so a topic whose ZTOPICDELETED is null counts
			// as not deleted. The and() calls that follow add the issue and access path to that
			// combined clause.
			Where<ILPTopic, Integer> where = persistenceManager.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().isNull("ZTOPICDELETED").eq("ZTOPICDELETED", false)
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
		try {
			return persistenceManager.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issue.getPk()).and().eq("ZRESOURCE", resource.getPk()).query();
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
			Where<ILPTopic, Integer> where = persistenceManager.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().isNull("ZTOPICDELETED").eq("ZTOPICDELETED", false).or(2)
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
		try {
			SelectArg titleSelectArg = new SelectArg();
			Where<ILPTopic, Integer> where = persistenceManager.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where().eq("ZISSUE", def.getPk()).and().like("ZTITLE", titleSelectArg);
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
		try {
			QueryBuilder<ILPIssueDef, Integer> issueSubQuery = getIssueQueryBuilder(course);
			SelectArg titleSelectArg = new SelectArg();
			Where<ILPTopic, Integer> where = persistenceManager.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where().eq("ZTITLE", titleSelectArg).and().in("ZISSUE", issueSubQuery.query());
			titleSelectArg.setValue(title);
			return where.query();
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatMultiLine("Could not get topics matching title: " + title + "of course: " + course.getCourseId(), e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	private List<ILPTopic> fetchTopicsHavingTitlePrefix_course(String prefix, ILPCourseDef course) throws PersistenceException {
		try {
			QueryBuilder<ILPIssueDef, Integer> issueSubQuery = getIssueQueryBuilder(course);
			SelectArg titleSelectArg = new SelectArg();
			Where<ILPTopic, Integer> where = persistenceManager.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where().like("ZTITLE", titleSelectArg).and()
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
		try {
			SelectArg titleSelectArg = new SelectArg();
			Where<ILPTopic, Integer> where = persistenceManager.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where().eq("ZISSUE", def.getPk()).and().eq("ZTITLE", titleSelectArg);
			titleSelectArg.setValue(title);
			return where.query();
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatMultiLine("Could not get topics of issue: " + def.getIssueId() + " with title: " + title, e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	public List<ILPTopic> fetchTopicsFromIssue_level_firstLetter(ILPIssueDef issue, int level, String firstLetter) throws PersistenceException {
		try {
			SelectArg firstLetterSelectArg = new SelectArg(firstLetter);
			return persistenceManager.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issue.getPk()).and().eq("ZLEVEL", level).and().eq("ZTITLEFIRSTLETTER", firstLetterSelectArg).query();
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatMultiLine("Could not get topics with level: " + level + ", firstLetter: " + firstLetter + " from issue: " + issue, e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	public List<ILPTopic> fetchTopicsFromIssue_level(ILPIssueDef issue, int level) throws PersistenceException {
		try {
			// Deleted and hidden topics are left out, and a null flag counts as false. Topics
			// without a title are also left out.
			List<ILPTopic> list = persistenceManager.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().isNull("ZTOPICDELETED").eq("ZTOPICDELETED", false).or(2).and().isNull("ZHIDDEN").eq("ZHIDDEN", false)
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
		try {
			List<ILPTopic> topics;
			topics = persistenceManager.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZHIDDEN", true).and().eq("ZISSUE", issue.getPk()).query();
			ILPTopic hiddenTopic = firstObjectWithWarning(topics);
			return hiddenTopic;
		} catch (Exception e) {
			logger.error("Could not fetch hidden topic of issue: " + issue, e);
			return null;
		}
	}

	public List<ILPTopic> fetchChildTopicsOfTopic(ILPTopic parent, boolean fetchHiddenTopics) throws PersistenceException {
		try {
			// A null ZHIDDEN always passes. Otherwise ZHIDDEN must equal fetchHiddenTopics, so
			// passing true returns only hidden children, not all of them.
			List<ILPTopic> childTopics = persistenceManager.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().isNull("ZTOPICDELETED").eq("ZTOPICDELETED", false).or(2).and()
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
		try {
			List<ILPTopic> hiddenTopics = persistenceManager.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZPARENT", fromParentTopic.getPk()).and()
				.eq("ZHIDDEN", true).query();
			return hiddenTopics;
		} catch (Exception e) {
			logger.error("Could not fetch hidden topics from parentTopic: " + fromParentTopic, e);
			return new ArrayList<ILPTopic>();
		}
	}

	/*
	 * Course manager
	 */
									   
	/**
	 * Returns all issue inclusive aspect classifications (if available) of the issue that gives a path to an exercise with a note on its path
	 **/
	public List<ILPIssueDef> prunedIssuesWithNotesInBranch_exercise(List<ILPIssueDef> issues, ILPAnnotationAggregator annotationAggregator) {
		// Issues keep their input order. An issue is added at most once, because each branch ends
		// with a single add or a continue.
		List<ILPIssueDef> prunedIssues = new ArrayList<ILPIssueDef>();
		ILPExercise.ExerciseGroup exerciseGroup = annotationAggregator.getAnnotationFilter().getSelectedExerciseGroup();
		for (ILPIssueDef issue : issues) {
			// Defaults to false, so without the property an issue goes straight to the
			// exercise-based check below.
			boolean tocExercisesShowSections = issue.propertyBooleanWithName_defaultValue("tocExercisesShowSections", false);
			Collection<ILPClassification> aspectClassifications = null;
			try {
				aspectClassifications = fetchClassificationsOnExercisesOfType_issue_exerciseGroup(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_EXERCISE_CATEGORY, issue, exerciseGroup);
			} catch (PersistenceException e) {
				logger.error("Could not fetch classifications of issue: " + issue, e);
			}
			// Aspect classifications are only consulted when some exist and the issue has
			// tocExercisesShowSections set. In that case the result is decided here and the
			// exercise-based check below is skipped. If the fetch fails, aspectClassifications
			// stays null and the issue takes the exercise-based path.
			if (aspectClassifications != null && aspectClassifications.size() > 0) {
				// Fetch exercises of classifications with property "tocExercisesShowSections"
				if (tocExercisesShowSections) {
					List<ILPClassification> classificationsWithExercisesContainingNotes = this.prunedClassificationsOfExercisesWithNotesInBranch(aspectClassifications, annotationAggregator, exerciseGroup, issue);
					if (!classificationsWithExercisesContainingNotes.isEmpty()) {
						prunedIssues.add(issue);
					}
					continue;
				}
			}
			String sortField = ILPExercise.sortFieldForIssue_exerciseGroup(issue, exerciseGroup);
			List<ILPExercise> exercises = null;
			try {
				// A null level is passed, and the exercises are sorted by the field chosen for
				// this issue and exercise group.
				exercises = instance().prepareFetchedResultsControllerWithExercisesOfIssue_exerciseGroup_level_sortBy(issue, exerciseGroup, null, sortField);
			}
			catch (Exception e) {
				logger.error("Could not fetch exercises of issue: " + issue, e);
			}
			List<ILPExercise> prunedExercises = instance().prunedExercisesWithNotesInBranch(exercises, annotationAggregator);
			if (!(prunedExercises == null || prunedExercises.isEmpty())) {
				prunedIssues.add(issue);
			}
		}
		return prunedIssues;
	}
	/**
	 * Returns all issues from which a level topic exists containing notes in it's branch tree
	 */
	public List<ILPIssueDef> prunedIssuesWithNotesInBranch(List<ILPIssueDef> issues, ILPAnnotationAggregator annotationAggregator) {
		List<ILPIssueDef> prunedIssues = new ArrayList<ILPIssueDef>();
		for (ILPIssueDef issue : issues) {
			// Topics are read from this level downward, which is 1 when the product does not
			// define tocContentProviderTopLevel.
			int tocContentProviderTopLevel = issue.getCourse().getEProduct().propertyIntWithName_defaultValue("tocContentProviderTopLevel", 1);
			List<ILPTopic> topLevelTopics = new ArrayList<ILPTopic>();
			try {
				topLevelTopics.addAll(instance().fetchTopicsFromIssue_level(issue, tocContentProviderTopLevel));
			}
			catch (Exception e) {
				logger.error("Could not topc level topics of isseu: " + issue + " and level: " + tocContentProviderTopLevel);
			}
			for (ILPTopic topic : topLevelTopics) {
				if (this.hasTopicNotesInBranch(topic, annotationAggregator)) {
					prunedIssues.add(issue);
					// One matching top-level topic is enough, so each issue is added at most once.
					break;
				}
			}
		}
		return prunedIssues;
	}
	/**
	 * Returns all topics containing notes in it's branch tree
	 */
	public List<ILPTopic> prunedTopicsWithNotesInBranch(Collection<ILPTopic> topics, ILPAnnotationAggregator annotationAggregator) {
		List<ILPTopic> prunedTopics = new ArrayList<ILPTopic>();
		for (ILPTopic topic : topics) {
			if (hasTopicNotesInBranch(topic, annotationAggregator)) {
				prunedTopics.add(topic);
			}
		}
		return prunedTopics;
	}
	/**
	 * Returns true if notes exists in the topic branch tree for the given topic.
	 * 
	 * @param topic
	 * @param annotationAggregator
	 * @return
	 */
	private boolean hasTopicNotesInBranch(ILPTopic topic, ILPAnnotationAggregator annotationAggregator) {
		List<ILPNote.NoteType> showNoteTypes = annotationAggregator.getAnnotationFilter().getShowNoteTypes();
		List<ILPNote.AnnotationColor> showAnnotationColors = annotationAggregator.getAnnotationFilter().getShowColors();
		List<ILPNote.ContentType> showContentTypes = annotationAggregator.getAnnotationFilter().getShowContentTypes();
		// Notes are only requested for topics the aggregator reports as having notes. Children are
		// searched afterwards whether or not this topic had any.
		if (annotationAggregator.hasTopicNotes(topic)) {
			List<ILPTransientAggregatedNote> notes = annotationAggregator.getNotesForTopic(topic);
			for (ILPTransientAggregatedNote note : notes) {
				if (showNoteTypes.contains(note.getType())) {
					// Notes without a colour pass the colour filter no matter which colours are
					// selected. The note type must always be among the shown types.
					if (note.getAnnotationColor() == null || showAnnotationColors.contains(note.getAnnotationColor())) {
						if (note.getType().equals(ILPNote.NoteType.NOTE_TYPE_SIDENOTE)) {
							return showContentTypes.contains(note.getContentType());
						}
						else {
							return true;
						}
					}
				}
			}
		}
		// recursion
		CloseableIterator<ILPTopic> iterator = topic.getChildren().closeableIterator();
		try {
			while (iterator.hasNext()) {
				ILPTopic childTopic = iterator.next();
				if (hasTopicNotesInBranch(childTopic, annotationAggregator)) {
					return true;
				}
			}
		}
		finally {
			try {
				iterator.close();
			}
			catch (IOException e) {
				// ignore
			}
		}
		// found nothing: return false
		return false;
	}
	/**
	 * Returns all topics containing search results in it's branch tree
	 * @param collection
	 * @param annotationAggregator
	 * @return
	 */
	public List<ILPTopic> prunedTopicsWithSearchResultsInBranch(Collection<ILPTopic> collection, ILPSearchItemAggregator annotationAggregator) {
		List<ILPTopic> prunedTopics = new ArrayList<ILPTopic>();
		for (ILPTopic topic : collection) {
			if (hasSearchItemsInBranch_topic(topic, annotationAggregator)) {
				prunedTopics.add(topic);
			}
		}
		return prunedTopics;
	}
	/**
	 * Returns all issues having topics with search results in it's branch tree
	 * @param collection
	 * @param annotationAggregator
	 * @return
	 */
	public List<ILPIssueDef> prunedIssuesWithSearchResultsInBranch_topics(Collection<ILPIssueDef> collection, ILPSearchItemAggregator annotationAggregator) {
		List<ILPIssueDef> prunedIssues = new ArrayList<ILPIssueDef>();
		for (ILPIssueDef issue : collection) {
			int levelFrom = issue.getCourse().getEProduct().propertyIntWithName_defaultValue("tocContentProviderTopLevel", 1);
			List<ILPTopic> topLevelTopics = null;
			try {
				topLevelTopics = instance().fetchTopicsFromIssue_level(issue, levelFrom);
			}
			catch (PersistenceException ex) {
				logger.error("Could not fetch topics from issue: " + issue + " and level: " + levelFrom, ex);
			}
			// A topic is kept when it or any descendant has search items in the aggregator.
			List<ILPTopic> filteredTopics = this.prunedTopicsWithSearchResultsInBranch(topLevelTopics, annotationAggregator);
			if (!filteredTopics.isEmpty()) {
				prunedIssues.add(issue);
			}
		}
		return prunedIssues;
	}
	/**
	 * Returns true if search items are within the given topic branch tree.
	 * 
	 * @param topic
	 * @param annotationAggregator
	 * @return
	 */
	private boolean hasSearchItemsInBranch_topic(ILPTopic topic, ILPSearchItemAggregator annotationAggregator) {
		if (annotationAggregator.hasSearchItems(topic)) {
			return true;
		}
		// recursion
		CloseableIterator<ILPTopic> iterator = topic.getChildren().closeableIterator();
		try {
			while (iterator.hasNext()) {
				ILPTopic childTopic = iterator.next();
				if (hasSearchItemsInBranch_topic(childTopic, annotationAggregator)) {
					return true;
				}
			}
		}
		finally {
			try {
				iterator.close();
			}
			catch (IOException e) {
				// ignore
			}
		}
		// found nothing: return false
		return false;
	}
	/**
	 * Returns all issues having topics with search items in their tree containing the given content filter
	 * @param collection
	 * @param contentFilter
	 * @return
	 */
	public List<ILPIssueDef> prunedIssuesWithContentFilter_topic(Collection<ILPIssueDef> collection, ILPTopicSettingsFilter contentFilter) {
		List<ILPIssueDef> prunedIssues = new ArrayList<ILPIssueDef>();
		for (ILPIssueDef issue : collection) {
			int levelFrom = issue.getCourse().getEProduct().propertyIntWithName_defaultValue("tocContentProviderTopLevel", 1);
			List<ILPTopic> topLevelTopics = null;
			try {
				topLevelTopics = instance().fetchTopicsFromIssue_level(issue, levelFrom);
			}
			catch (PersistenceException ex) {
				logger.error("Could not fetch topics from issue: " + issue + " and level: " + levelFrom, ex);
			}
			// An issue is kept when one of its top-level topics, or a descendant of one, passes
			// the content filter.
			List<ILPTopic> filteredTopics = this.prunedTopicsWithContentFilter_topic(topLevelTopics, contentFilter);
			if (!filteredTopics.isEmpty()) {
				prunedIssues.add(issue);
			}
		}
		return prunedIssues;
	}
	/**
	 * Filter all topics containing search items in it's branch trees matching the given content filter
	 * @param collection
	 * @param contentFilter
	 * @return
	 */
	public List<ILPTopic> prunedTopicsWithContentFilter_topic(Collection<ILPTopic> collection, ILPTopicSettingsFilter contentFilter) {
		List<ILPTopic> prunedTopics = new ArrayList<ILPTopic>();
		for (ILPTopic topic : collection) {
			if (hasSearchItemInBranchWithContentFilter_topic(topic, contentFilter)) {
				prunedTopics.add(topic);
			}
		}
		return prunedTopics;
	}
	/**
	 * Returns true if the specified topic or a topic in its branch matches the specified content filter.
	 * 
	 * @param topic
	 * @param contentFilter
	 * @return
	 */
	private boolean hasSearchItemInBranchWithContentFilter_topic(ILPTopic topic, ILPTopicSettingsFilter contentFilter) {
		boolean retval = false;
		// check processed filter
		boolean matchesSettingsFilter = (contentFilter.getProcessed() == ILPTopicSettingsFilter.ShowTopicProcessed.SHOW_TOPIC_PROCESSED_ALL) || (contentFilter.getProcessed() == ILPTopicSettingsFilter.ShowTopicProcessed.SHOW_TOPIC_PROCESSED_READ ? (topic.getProcessed() != null && topic.getProcessed().booleanValue()) : (contentFilter.getProcessed() != ILPTopicSettingsFilter.ShowTopicProcessed.SHOW_TOPIC_PROCESSED_UNREAD || topic.getProcessed() == null || !topic.getProcessed().booleanValue()));
		// check shared filter
		if (contentFilter.getUserTopicShared() != ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_ALL && (contentFilter.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_RECEIVED ? topic.getSharingTypeEnum() != SharingModel.SharingType.SHARING_TYPE_RECEIVED : (contentFilter.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_SENT ? topic.getSharingTypeEnum() != SharingModel.SharingType.SHARING_TYPE_SENT : (contentFilter.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_OWN && (topic.getUserTopic() == null || !topic.getUserTopic().booleanValue()))))) {
			matchesSettingsFilter = false;
		}
		if (contentFilter.isBookmarkedSelected() && !topic.isBookmarked()) {
			matchesSettingsFilter = false;
		}
		// check classification filter
		if (contentFilter.getSelectedClassifications() != null && !contentFilter.getSelectedClassifications().isEmpty()) {
			for (ILPClassification classification : topic.getClassifications()) {
				if (contentFilter.getSelectedClassifications().contains(classification)) {
					retval = matchesSettingsFilter;
					break;
				}
			}
		}
		else {
			retval = matchesSettingsFilter;
		}
		// iterate through children
		CloseableIterator<ILPTopic> iterator = topic.getChildren().closeableIterator();
		try {
			while (iterator.hasNext()) {
				ILPTopic childTopic = iterator.next();
				if (hasSearchItemInBranchWithContentFilter_topic(childTopic, contentFilter)) {
					return true;
				}
			}
		}
		finally {
			try {
				iterator.close();
			}
			catch (IOException e) {
				// ignore
			}
		}
		return retval;
	}
	/**
	 * Returns a list of ILPClassification instances containing notes in their exercise branches
	 */
	public List<ILPClassification> prunedClassificationsOfExercisesWithNotesInBranch(Collection<ILPClassification> classifications, ILPAnnotationAggregator annotationAggregator, ILPExercise.ExerciseGroup exerciseGroup, ILPIssueDef issue) {
		List<ILPClassification> prunedClassifications = new ArrayList<ILPClassification>();
		// A null aggregator means no note filtering, so every classification is returned
		// unchanged. Compare prunedClassificationsWithSearchResultsInBranch_classifications, which
		// returns an empty list for a null aggregator.
		if (annotationAggregator != null) {
			for (ILPClassification classification : classifications) {
				ILPPersistenceManager.instance().refreshClassification(classification);
				List<ILPExercise> exercisesOfClassification = classification.getRelatedExercises("ZSORTKEY", exerciseGroup, issue);
				if (exercisesOfClassification != null && this.prunedExercisesWithNotesInBranch(exercisesOfClassification, annotationAggregator).size() > 0) {
					prunedClassifications.add(classification);
				}
			}
		} else {
			prunedClassifications.addAll(classifications);
		}
		return prunedClassifications;
	}
	/**
	 * Returns a list of ILPExercise instances containing notes in their branches
	 */
	public List<ILPExercise> prunedExercisesWithNotesInBranch(Collection<ILPExercise> exercises, ILPAnnotationAggregator annotationAggregator) {
		List<ILPExercise> prunedExercises = new ArrayList<ILPExercise>();
		for (ILPExercise exercise : exercises) {
			if (hasExerciseNotesInBranch(exercise, annotationAggregator)) {
				prunedExercises.add(exercise);
			}
		}
		return prunedExercises;
	}
	/**
	 * Returns true if there are notes within the branch of the specified exercise
	 *
	 * @param exercise                The leading exercise in whose branch to check for notes
	 * @param annotationAggregator    The aggregator object
	 * @return  true if a note is found, false otherwise
	 */
	private boolean hasExerciseNotesInBranch(ILPExercise exercise,
											 ILPAnnotationAggregator annotationAggregator) {
		List<ILPNote.NoteType> showNoteTypes = annotationAggregator.getAnnotationFilter().getShowNoteTypes();
		List<ILPNote.AnnotationColor> showAnnotationColors = annotationAggregator.getAnnotationFilter().getShowColors();
		List<ILPNote.ContentType> showContentTypes = annotationAggregator.getAnnotationFilter().getShowContentTypes();
		if (annotationAggregator.hasExerciseNotes(exercise)) {
			List<ILPTransientAggregatedNote> notes = annotationAggregator.getNotesForExercise(exercise);
			for (ILPTransientAggregatedNote note : notes) {
				// Same rule as for topics: the type must be shown, colourless notes skip the
				// colour check, and sidenotes also need a shown content type.
				if (showNoteTypes.contains(note.getType()) && (note.getAnnotationColor() == null || showAnnotationColors.contains(note.getAnnotationColor()))) {
					if (note.getType().equals(ILPNote.NoteType.NOTE_TYPE_SIDENOTE)) {
						return showContentTypes.contains(note.getContentType());
					} else {
						return true;
					}
				}
			}
		}
		CloseableIterator<ILPExercise> iterator = exercise.getChildren().closeableIterator();
		try {
			Iterator<ILPExercise> iter = exercise.getChildren().iterator();
			while (iter.hasNext()) {
				ILPExercise childExercise = iter.next();
				if (this.hasExerciseNotesInBranch(childExercise, annotationAggregator)) {
					return true;
				}
			}
		}
		finally {
			try {
				iterator.close();
			}
			catch (IOException e) {
				// ignore
			}
		}
		return false;
	}
	/**
	 * Returns a list of ILPClassification instances containing search results in it's exercise branches given by the specified ILPIssueDef.
	 * 
	 * @param classifications
	 * @param annotationAggregator
	 * @param issue
	 * @return
	 */
	public List<ILPClassification> prunedClassificationsWithSearchResultsInBranch_classifications(Collection<ILPClassification> classifications, ILPSearchItemAggregator annotationAggregator, ILPIssueDef issue) {
		List<ILPClassification> prunedClassifications = new ArrayList<ILPClassification>();
		// A null aggregator yields no classifications at all, unlike the note-based variant, which
		// then keeps them all.
		if (annotationAggregator == null) {
			return prunedClassifications;
		}
		for (ILPClassification classification : classifications) {
			// The exercise group comes from the aggregator's own settings filter, not from a
			// parameter.
			List<ILPExercise> exercisesOfClassification = classification.getRelatedExercises("ZSORTKEY", annotationAggregator.getExerciseSettingsFilter().getExerciseGroup(), issue);
			if (exercisesOfClassification != null && this.prunedExercisesWithSearchResultsInBranch_exercises(exercisesOfClassification, annotationAggregator).size() > 0) {
				prunedClassifications.add(classification);
			}
		}
		return prunedClassifications;
	}
	/**
	 * Returns a list of ILPIssueDef instances containing search results in its exercise branches
	 * 
	 * @param issues
	 * @param annotationAggregator
	 * @return
	 */
	public List<ILPIssueDef> prunedIssuesWithSearchResultsInBranch_exercises(Collection<ILPIssueDef> issues, ILPSearchItemAggregator annotationAggregator) {
		List<ILPIssueDef> prunedIssues = new ArrayList<ILPIssueDef>();
		for (ILPIssueDef issue : issues) {
			try {
				List<ILPExercise> exercises = this.fetchExercisesFromIssue(issue);
				if (this.prunedExercisesWithSearchResultsInBranch_exercises(exercises, annotationAggregator).size() > 0) {
					prunedIssues.add(issue);
				}
			}
			catch (PersistenceException exc) {
				logger.error("Could not fetch exercises from issue: " + issue, exc);
			}
		}
		return prunedIssues;
	}
	/**
	 * Returns a list of ILPExercise instances containing search results in their branches.
	 * 
	 * @param exercises
	 * @param annotationAggregator
	 * @return
	 */
	public List<ILPExercise> prunedExercisesWithSearchResultsInBranch_exercises(Collection<ILPExercise> exercises, ILPSearchItemAggregator annotationAggregator) {
		List<ILPExercise> prunedExercises = new ArrayList<ILPExercise>();
		for (ILPExercise exercise : exercises) {
			if (hasSearchItemsInBranch_exercise(exercise, annotationAggregator)) {
				prunedExercises.add(exercise);
			}
		}
		return prunedExercises;
	}
	public List<ILPClassification> prunedExerciseCategoryClassificationsBySelectedAspectClassifications(List<ILPClassification> exerciseCategoryClassifications, List<ILPClassification> selectedAspectClassifications, ILPIssueDef issue, ILPExercise.ExerciseGroup exerciseGroup){
		List<ILPClassification> prunedExerciseCategoryClassifications = new ArrayList<ILPClassification>();
		for(ILPClassification classification: selectedAspectClassifications){
			List<ILPExercise> relatedExercises = classification.getRelatedExercises(null, exerciseGroup, issue);
			// Ancestors are included, so an exercise-category classification on any parent of a
			// related exercise also counts.
			List<ILPExercise> expandedExercises = expandParentExercises(relatedExercises);
			for(ILPExercise exercise: expandedExercises){
				for(ILPClassification cl: exercise.getClassifications()){
					// Only exercise-category classifications that are also in
					// exerciseCategoryClassifications are kept. The contains check drops
					// duplicates, and the result follows the order in which they are first reached
					// through the selected aspect classifications.
					if(cl.getClassificationType().equals(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_EXERCISE_CATEGORY) && exerciseCategoryClassifications.contains(cl) && prunedExerciseCategoryClassifications.contains(cl) == false){
						prunedExerciseCategoryClassifications.add(cl);
					}
				}
			}			
		}
		
		return prunedExerciseCategoryClassifications;
	}
	private List<ILPExercise> expandParentExercises(List<ILPExercise> exercises){
		List<ILPExercise> expandedList = new ArrayList<ILPExercise>();
		for(ILPExercise exercise: exercises){
			// The expanded list can hold the same ancestor several times when exercises share
			// parents. The caller drops duplicates, so no uniqueness is enforced here.
			for(ILPExercise e:  exercise.getAncestorsAndSelf()){
				expandedList.add(e);
			}
		}
		return expandedList;
	}
	/**
	 * Returns true if search results exist in the given exercise or any of it's children.
	 * 
	 * @param exercise
	 * @param annotationAggregator
	 * @return
	 */

	private boolean hasSearchItemsInBranch_exercise(ILPExercise exercise, ILPSearchItemAggregator annotationAggregator) {
		// refresh the exercise from the persistence layer
		ILPPersistenceManager.instance().refreshExercise(exercise);
		if (annotationAggregator.hasSearchItems(exercise)) {
			return true;
		}
		// recursion (get children of children)
		CloseableIterator<ILPExercise> iterator = exercise.getChildren().closeableIterator();
		try {
			while (iterator.hasNext()) {
				ILPExercise childExercise = iterator.next();
				if (hasSearchItemsInBranch_exercise(childExercise, annotationAggregator)) {
					return true;
				}
			}
		}
		finally {
			try {
				iterator.close();
			}
			catch (IOException e) {
				// ignore
			}
		}
		// found nothing: return false
		return false;
	}
	/**
	 * A classification is kept when at least one of its related exercises, or a descendant of one,
	 * matches the content filter.
	 */
	public List<ILPClassification> prunedClassificationsWithContentFilter_topic(Collection<ILPClassification> collection, ILPExerciseSettingsFilter contentFilter, ILPExercise.ExerciseGroup exerciseGroup, ILPIssueDef issue) {
		List<ILPClassification> prunedClassifications = new ArrayList<ILPClassification>();
		for (ILPClassification classification : collection) {
			List<ILPExercise> relatedExercises = classification.getRelatedExercises("ZSORTKEY", exerciseGroup, issue);
			List<ILPExercise> prunedExercises = this.prunedExerciseWithContentFilter_exercises(relatedExercises, contentFilter);
			if(!prunedExercises.isEmpty()){
				prunedClassifications.add(classification);
			}
			
		}
		return prunedClassifications;
	}
	/**
	 * Returns all issues having exercises with sub-exercises matching the given content filter
	 *
	 * @param issues
	 * @param contentFilter
	 * @return
	 */
	public List<ILPIssueDef> prunedIssuesWithContentFilter_exercises(Collection<ILPIssueDef> issues, ILPExerciseSettingsFilter contentFilter) {
		List<ILPIssueDef> prunedIssues = new ArrayList<ILPIssueDef>();
		for (ILPIssueDef issue : issues) {
			List<ILPExercise> exercises;
			String sortField = ILPExercise.sortFieldForIssue_exerciseGroup(issue, contentFilter.getExerciseGroup());
			try {
				exercises = this.prepareFetchedResultsControllerWithExercisesOfIssue_exerciseGroup_level_sortBy(issue, contentFilter.getExerciseGroup(), null, sortField);
			} catch (PersistenceException ex) {
				logger.error("Could not fetch exercises from issue: " + issue, ex);
				// An issue whose exercises cannot be fetched is logged and left out, instead of
				// passing null on to the filter.
				continue;
			}
			List<ILPExercise> filteredExercises = this.prunedExerciseWithContentFilter_exercises(exercises, contentFilter);
			if (!filteredExercises.isEmpty()) {
				prunedIssues.add(issue);
			}
		}
		return prunedIssues;
	}
	/**
	 * Filter all exercises containing their sub-exercises matching the given content filter
	 *
	 * @param exercises
	 * @param contentFilter
	 * @return
	 */
	public List<ILPExercise> prunedExerciseWithContentFilter_exercises(Collection<ILPExercise> exercises, ILPExerciseSettingsFilter contentFilter) {
		List<ILPExercise> prunedExercises = new ArrayList<ILPExercise>();
		for (ILPExercise exercise : exercises) {
			if (this.hasSearchItemsInBranchWithContentFilter_exercise(exercise, contentFilter)) {
				prunedExercises.add(exercise);
			}
		}
		return prunedExercises;
	}
	/**
	 * Returns true if the specified exercise or an exercise in its branch matches the specified content filter.
	 *
	 * @param exercise
	 * @param contentFilter
	 * @return
	 */
	public boolean hasSearchItemsInBranchWithContentFilter_exercise(ILPExercise exercise, ILPExerciseSettingsFilter contentFilter) {
		boolean retval = false;
		// check classification filter
		boolean matchesSettingsFilter = false;
		if (contentFilter.getSelectedClassifications() != null && contentFilter.getSelectedClassifications().size() > 0) {
			for (ILPClassification classification : exercise.getClassifications()) {
				if (contentFilter.getSelectedClassifications().contains(classification)) {
					matchesSettingsFilter = true;
					break;
				}
			}
		} else {
			matchesSettingsFilter = true;
		}
		// check processed filter
		if (!(contentFilter.getProcessed() == ILPExerciseSettingsFilter.ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_ALL || (contentFilter.getProcessed() == ILPExerciseSettingsFilter.ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_SOLVED ? (exercise.getProcessed() != null && exercise.getProcessed().booleanValue()) : (contentFilter.getProcessed() != ILPExerciseSettingsFilter.ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_UNSOLVED || exercise.getProcessed() == null || !exercise.getProcessed().booleanValue())))) {
			matchesSettingsFilter = false;
		}
		// check evaluation filter (rating)
		Float exerciseRating = exercise.getRating();
		// With any rating filter other than ALL, an exercise with no rating never matches. The
		// Float is widened to double for the comparisons. WRONG keeps ratings not above 0.45,
		// ALMOST keeps 0.45 to 0.95 inclusive, and CORRECT keeps 0.95 and up. For example, 0.2
		// passes only WRONG and 0.7 passes only ALMOST.
		if (!(contentFilter.getExerciseRating() == ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_ALL)) {
			if (exerciseRating == null) {
				matchesSettingsFilter = false;
			}
			if (contentFilter.getExerciseRating() == ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_WRONG) {
				if (exerciseRating != null) {
					if (exerciseRating > 0.45) {
						matchesSettingsFilter = false;
					}
				}
			}
			if (contentFilter.getExerciseRating() == ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_ALMOST) {
				if (exerciseRating != null) {
					if (exerciseRating > 0.95 || exerciseRating < 0.45) {
						matchesSettingsFilter = false;
					}
				}
			}
			if (contentFilter.getExerciseRating() == ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_CORRECT) {
				if (exerciseRating != null) {
					if (exerciseRating < 0.95) {
						matchesSettingsFilter = false;
					}
				}
			}
		}
		// Deliberately empty branch: the difficulty check is skipped when no difficulty is
		// selected, or when the exercise has no difficulty or an undefined one. Such exercises are
		// never excluded by difficulty. getExerciseDifficulty() must not return null.
		if(contentFilter.getExerciseDifficulty().isEmpty() || exercise.getExerciseDifficultyType() == null || exercise.getExerciseDifficultyType().equals(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_UNDEFINED)) {
		}
		else {
			ILPExercise.ExerciseDifficultyType exerciseDifficulty = exercise.getExerciseDifficultyType();
			if (contentFilter.getExerciseDifficulty().contains(exerciseDifficulty) == false) {
				matchesSettingsFilter = false;
			}
		}
		if (contentFilter.isBookmarkedSelected() && !exercise.isBookmarked()) {
			matchesSettingsFilter = false;
		}
		retval = matchesSettingsFilter;
		// iterate through children
		CloseableIterator<ILPExercise> childIterator = exercise.getChildren().closeableIterator();
		try {
			while (childIterator.hasNext()) {
				ILPExercise childExercise = childIterator.next();
				if (this.hasSearchItemsInBranchWithContentFilter_exercise(childExercise, contentFilter)) {
					return true;
				}
			}
		}
		finally {
			try {
				childIterator.close();
			}
			catch (IOException e) {
				// ignore
			}
		}
		return retval;
	}

	/*
	 * Query and update helpers for courses, issues, topics, exercises and resources. Every filter uses
	 * raw column names, so a renamed column breaks these queries only at runtime.
	 */

	public List<ILPTopic> fetchTopicsFromIssue_sortKey(ILPIssueDef issue, String sortKey, long limit) throws PersistenceException {
		try {
			QueryBuilder<ILPTopic, Integer> topicQueryBuilder = persistenceManager.getTopicDao().queryBuilder();

			// A limit of 0 or less means no limit.
			if (limit > 0) {
				topicQueryBuilder.limit(limit);
			}

			// sortKey goes straight to orderBy as a column name and is always ascending.
			return topicQueryBuilder
					.orderBy(sortKey, true)
					.where()
					.eq("ZISSUE", issue.getPk())
					.query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get topics from issue: " + issue, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	public List<ILPTopic> fetchTopicsFromCourse_sortKey(ILPCourseDef course, String sortKey, long limit) throws PersistenceException {
		try {
			// The issues are fetched as a list first and passed as IN values. That costs one extra
			// query, and the IN list grows with the number of issues in the course.
			QueryBuilder<ILPIssueDef, Integer> issueQueryBuilder = getIssueQueryBuilder(course);

			QueryBuilder<ILPTopic, Integer> topicQueryBuilder = persistenceManager.getTopicDao().queryBuilder();
			if (limit > 0) {
				topicQueryBuilder.limit(limit);
			}
			List<ILPTopic> result = topicQueryBuilder
					.orderBy(sortKey, true)
					.where()
					.in("ZISSUE", issueQueryBuilder.query())
					.query();
			return result;
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get topics from course: " + course, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	public List<ILPResource> fetchReferencedResourcesOfTopic(ILPTopic topic) throws PersistenceException {
		try {
			return persistenceManager.lookupReferencedResourcesForTopic(topic);
		} catch (SQLException e) {
			String s = ExceptionFormatter.formatMultiLine("Could not get referenced resources of topic: " + topic, e);
			logger.error(s, e);
			throw new PersistenceException(s, e);
		}
	}

	/**
	 * Loads the full bookmark result just to take its size. Any failure returns 0, so 0 does not
	 * prove the course has no bookmarks.
	 */
	public int countBookmarksOfCourse(ILPCourseDef course) {
		try {
			return prepareFetchedResultsControllerWithTopicBookmarksOfCourse(course).size();
		} catch (PersistenceException e) {
			logger.warn("Could not count bookmarks of course. Returning 0", e);
			return 0;
		}
	}

	/**
	 * A null issue counts as 0. Topics with a NULL ZTITLE are not counted.
	 */
	public long countTopicsOfIssue(ILPIssueDef issueDef) throws PersistenceException {
		if (issueDef == null) {
			return 0;
		}
		try {
			return persistenceManager.getTopicDao().countOf(
					persistenceManager.getTopicDao()
							.queryBuilder()
							.setCountOf(true)
							.where()
							.eq("ZISSUE", issueDef.getPk())
							.and()
							.isNotNull("ZTITLE")
							.prepare()
			);
		} catch (SQLException e) {
			String s = ExceptionFormatter.formatMultiLine("Could not count topics of issue: " + issueDef.getIssueId(), e);
			logger.error(s, e);
			throw new PersistenceException(s, e);
		}
	}

	/**
	 * Counts every exercise of the issue, with no title filter.
	 */
	public long countExercisesOfIssue(ILPIssueDef issue) throws PersistenceException {
		if (issue == null) {
			return 0;
		}
		try {
			Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao()
					.queryBuilder().where();

			where.eq("ZISSUE", issue.getPk());
			return where.countOf();
		} catch (SQLException e) {
			String s = ExceptionFormatter.formatMultiLine("Could not count topics of issue: " + issue.getIssueId(), e);
			logger.error(s, e);
			throw new PersistenceException(s, e);
		}
	}

	/**
	 * Non-user means ZUSERTOPIC is NULL or false. A bare eq(false) would miss NULL rows. or(2)
	 * groups the two preceding clauses, so the filter reads (NULL or false) and issue and titled.
	 */
	public long countNonUserTopicsOfIssue(ILPIssueDef issueDef) throws PersistenceException {
		if (issueDef == null) {
			return 0;
		}
		try {
			return persistenceManager.getTopicDao().countOf(
					persistenceManager.getTopicDao()
							.queryBuilder()
							.setCountOf(true)
							.where()
							.isNull("ZUSERTOPIC")
							.eq("ZUSERTOPIC", false)
							.or(2)
							.and()
							.eq("ZISSUE", issueDef.getPk())
							.and()
							.isNotNull("ZTITLE")
							.prepare()
			);
		} catch (SQLException e) {
			String s = ExceptionFormatter.formatMultiLine("Could not count topics of issue: " + issueDef.getIssueId(), e);
			logger.error(s, e);
			throw new PersistenceException(s, e);
		}
	}

	/**
	 * gt is strict, so a topic updated exactly at the given date is not counted. Untitled topics
	 * are included here.
	 */
	public long countTopicsOfIssueModifiedAfter(ILPIssueDef issueDef, DateTime date) throws PersistenceException {
		if (issueDef == null || date == null) {
			return 0;
		}
		try {
			return persistenceManager.getTopicDao().countOf(
					persistenceManager.getTopicDao()
							.queryBuilder()
							.setCountOf(true)
							.where()
							.eq("ZISSUE", issueDef.getPk())
							.and()
							.gt("ZLASTUPDATE", date)
							.prepare());
		} catch (SQLException e) {
			String s = ExceptionFormatter.formatMultiLine("Could not count topics of issue: " + issueDef.getIssueId(), e);
			logger.error(s, e);
			throw new PersistenceException(s, e);
		}
	}

	/**
	 * The isNull alternative is needed because in SQL a NULL ZSHARINGTYPE fails the ne test, so a
	 * bare ne would drop topics whose sharing type was never set. Counts user topics that were not
	 * received from someone else.
	 */
	public long countOwnUserTopicsOfIssueModifiedAfter(ILPIssueDef issueDef, DateTime date) throws PersistenceException {
		if (issueDef == null || date == null) {
			return 0;
		}
		try {
			return persistenceManager.getTopicDao().countOf(
					persistenceManager.getTopicDao()
							.queryBuilder()
							.setCountOf(true)
							.where()
							.isNull("ZSHARINGTYPE")
							.ne("ZSHARINGTYPE", SharingModel.SharingType.SHARING_TYPE_RECEIVED.getCode())
							.or(2)
							.and()
							.eq("ZISSUE", issueDef.getPk())
							.and()
							.eq("ZUSERTOPIC", true)
							.and()
							.gt("ZLASTUPDATE", date)
							.prepare());
		} catch (SQLException e) {
			String s = ExceptionFormatter.formatMultiLine("Could not count topics of issue: " + issueDef.getIssueId(), e);
			logger.error(s, e);
			throw new PersistenceException(s, e);
		}
	}

	/**
	 * Unlike its siblings, this catches every exception and returns 0 instead of throwing.
	 */
	public long countTopicsOfCourse(ILPCourseDef courseDef) {
		if (courseDef == null) {
			return 0;
		}
		try {
			QueryBuilder<ILPIssueDef, Integer> issueQueryBuilder = getIssueQueryBuilder(courseDef);
			return persistenceManager.getTopicDao().countOf(
					persistenceManager.getTopicDao()
							.queryBuilder()
							.setCountOf(true)
							.where()
							.isNotNull("ZTITLE")
							.and()
							.in("ZISSUE", issueQueryBuilder.query())
							.prepare());
		} catch (Exception e) {
			String s = ExceptionFormatter.formatMultiLine("Could not count topics of course: " + courseDef.getCourseId(), e);
			logger.error(s, e);
			return 0;
		}
	}

	/**
	 * Counts titled topics in the issue whose ZORDER equals the given order.
	 */
	public long countTopicsWithOrder_issue(int order, ILPIssueDef issueDef) throws PersistenceException {
		if (issueDef == null) {
			return 0;
		}
		try {
			return persistenceManager.getTopicDao().countOf(
					persistenceManager.getTopicDao()
							.queryBuilder()
							.setCountOf(true)
							.where()
							.eq("ZISSUE", issueDef.getPk())
							.and()
							.eq("ZORDER", order)
							.and()
							.isNotNull("ZTITLE")
							.prepare());
		} catch (SQLException e) {
			String s = ExceptionFormatter.formatMultiLine("Could not count topics of issue: " + issueDef.getIssueId(), e);
			logger.error(s, e);
			throw new PersistenceException(s, e);
		}
	}

	/**
	 * Processed means ZPROCESSED is true. Untitled topics are included.
	 */
	private long countProcessedTopicsOfIssue(ILPIssueDef issueDef) throws PersistenceException {
		if (issueDef == null) {
			return 0;
		}
		try {
			return persistenceManager.getTopicDao().countOf(
					persistenceManager.getTopicDao()
							.queryBuilder()
							.setCountOf(true)
							.where()
							.eq("ZISSUE", issueDef.getPk())
							.and()
							.eq("ZPROCESSED", true)
							.prepare());
		} catch (SQLException e) {
			String s = ExceptionFormatter.formatMultiLine("Could not count processed topics of issue: " + issueDef.getIssueId(), e);
			logger.error(s, e);
			throw new PersistenceException(s, e);
		}
	}

	/**
	 * Accessed means ZLASTACCESS is not NULL.
	 */
	public long countAccessedTopicsOfIssue(ILPIssueDef issueDef) throws PersistenceException {
		if (issueDef == null) {
			return 0;
		}
		try {
			return persistenceManager.getTopicDao().countOf(
					persistenceManager.getTopicDao()
							.queryBuilder()
							.setCountOf(true)
							.where()
							.eq("ZISSUE", issueDef.getPk())
							.and()
							.isNotNull("ZLASTACCESS")
							.prepare());
		} catch (SQLException e) {
			String s = ExceptionFormatter.formatMultiLine("Could not count accessed topics of issue: " + issueDef.getIssueId(), e);
			logger.error(s, e);
			throw new PersistenceException(s, e);
		}
	}

	public long countAccessedTopicsOfCourse(ILPCourseDef courseDef) throws PersistenceException {
		if (courseDef == null) {
			return 0;
		}
		try {
			QueryBuilder<ILPIssueDef, Integer> issueQueryBuilder = getIssueQueryBuilder(courseDef);
			return persistenceManager.getTopicDao().countOf(
					persistenceManager.getTopicDao()
							.queryBuilder()
							.setCountOf(true)
							.where()
							.isNotNull("ZLASTACCESS")
							.and()
							.in("ZISSUE", issueQueryBuilder.query())
							.prepare());
		} catch (SQLException e) {
			String s = ExceptionFormatter.formatMultiLine("Could not count accessed topics of course: " + courseDef.getCourseId(), e);
			logger.error(s, e);
			throw new PersistenceException(s, e);
		}
	}

	// Doesn't count empty topics
	public long countNonUserTopicsOfCourse(ILPCourseDef courseDef) throws PersistenceException {
		if (courseDef == null) {
			return 0;
		}
		try {
			QueryBuilder<ILPIssueDef, Integer> issueQueryBuilder = getIssueQueryBuilder(courseDef);
			return persistenceManager.getTopicDao().countOf(
					persistenceManager.getTopicDao()
							.queryBuilder()
							.setCountOf(true)
							.where()
							.isNull("ZUSERTOPIC")
							.eq("ZUSERTOPIC", false)
							.or(2)
							.and()
							.isNotNull("ZTITLE")
							.and()
							.in("ZISSUE", issueQueryBuilder.query())
							.prepare());
		} catch (SQLException e) {
			String s = ExceptionFormatter.formatMultiLine("Could not count topics of course: " + courseDef.getCourseId(), e);
			logger.error(s, e);
			throw new PersistenceException(s, e);
		}
	}

	public long countUserTopicsOfCourse(ILPCourseDef courseDef) throws PersistenceException {
		if (courseDef == null) {
			return 0;
		}
		try {
			QueryBuilder<ILPIssueDef, Integer> issueQueryBuilder = getIssueQueryBuilder(courseDef);
			return persistenceManager.getTopicDao().countOf(
					persistenceManager.getTopicDao()
							.queryBuilder()
							.setCountOf(true)
							.where()
							.isNotNull("ZTITLE")
							.and()
							.isNotNull("ZUSERTOPIC")
							.and()
							.eq("ZUSERTOPIC", true)
							.and()
							.in("ZISSUE", issueQueryBuilder.query())
							.prepare());
		} catch (SQLException e) {
			String s = ExceptionFormatter.formatMultiLine("Could not count topics of course: " + courseDef.getCourseId(), e);
			logger.error(s, e);
			throw new PersistenceException(s, e);
		}
	}

	private long deleteAllTopicsOfIssue(ILPIssueDef issue) {
		return deleteAllTopicsOfIssue_type(issue, null);
	}

	@SuppressWarnings("null")
	private long deleteAllTopicsOfIssue_type(ILPIssueDef issue, ILPTopic.TopicType type) {
		// No transaction wraps these steps. An exception after some deletes keeps those deletes,
		// and the method then returns 0.
		long deleteCount;
		try {
			QueryBuilder<ILPTopic, Integer> topicQueryBuilder;
			if (type != null) {
				topicQueryBuilder = getTopicQueryBuilderForIssue(issue, type);
			} else {
				topicQueryBuilder = getTopicQueryBuilderForIssue(issue, null);
			}

			// Delete references to topic
			DeleteBuilder<ILPLink, Integer> linkBuilder = persistenceManager.getLinkDao().deleteBuilder();
			linkBuilder.
					where().
					in("ZTOPIC", topicQueryBuilder).
					prepare();
			linkBuilder.delete();

			// Delete sharings of topic
			DeleteBuilder<ILPSharing, Integer> sharingBuilder = persistenceManager.getSharingDao().deleteBuilder();
			sharingBuilder.
					where().
					in("ZTOPIC", topicQueryBuilder).
					prepare();
			sharingBuilder.delete();

			// Delete classifications of topic
			DeleteBuilder<ILPTopic_Classification, Integer> classificationBuilder = persistenceManager.getTopicClassificationDao().deleteBuilder();
			classificationBuilder.
					where().
					in("Z_13TOPICS", topicQueryBuilder).
					prepare();
			classificationBuilder.delete();

			// Delete topic
			DeleteBuilder<ILPTopic, Integer> builder = persistenceManager.getTopicDao().deleteBuilder();
			if (type != null) {
				builder.
						where().
						eq("ZISSUE", issue.getPk()).
						and().
						eq("ZTYPE", type.getCode()).
						prepare();
			} else {
				builder.
						where().
						eq("ZISSUE", issue.getPk()).
						prepare();
			}
			// Counts only the deleted topic rows, not the dependent rows removed above.
			deleteCount = builder.delete();
		} catch (Exception e) {
			logger.warn("Could not delete all topics of issue: " + issue.getIssueId() + ", type: " + type + ". Reason: " + e.getMessage());
			deleteCount = 0;
		}
		return deleteCount;
	}

	/**
	 * Resets selection, update and access times, processed and bookmark to null rather than false.
	 * This issues one UPDATE per topic of the issue.
	 */
	private void removeAllTopicAttributesOfIssue(ILPIssueDef issue) throws PersistenceException {
		try {
			List<ILPTopic> allTopics = fetchAllTopicsOfIssue(issue);
			for (Iterator<ILPTopic> it = allTopics.iterator(); it.hasNext();) {
				ILPTopic topics = it.next();
				topics.setSelected(null);
				topics.setLastUpdate((DateTime) null);
				topics.setLastAccess((DateTime) null);
				topics.setProcessed(null);
				topics.setBookmarked(null);

				persistenceManager.getTopicDao().update(topics);
			}
		} catch (SQLException e) {
			throw new PersistenceException("Could not remove topic attributes of issue: " + issue, e);
		}
	}

	/**
	 * Only currently selected topics are fetched. Setting lastUpdate makes them show up in
	 * modified-after counts.
	 */
	private void markAllTopicsAsUnselected(ILPIssueDef issue) throws PersistenceException {
		try {
			// Fetch currently selected topics
			List<ILPTopic> allTopics = fetchAllSelectedTopicsFromIssue(issue);
			for (Iterator<ILPTopic> it = allTopics.iterator(); it.hasNext();) {
				ILPTopic topics = it.next();
				topics.setSelected(false);
				topics.setLastUpdate(new Date());
				persistenceManager.getTopicDao().update(topics);
			}
		} catch (SQLException e) {
			throw new PersistenceException("Could not mark all exercises as unselected", e);
		}
	}

	/**
	 * Already-selected topics return early, so neither the topic nor its issue is touched again.
	 * The others are unselected before this one is saved. Saving it first would let the fetch of
	 * selected topics return it and clear it again.
	 */
	public void markAsSelectedTopic(ILPTopic topic) throws PersistenceException {
		if (topic == null || topic.isSelected()) {
			return;
		}
		try {
			markAllTopicsAsUnselected(topic.getIssue());

			topic.setSelected(true);
			topic.setLastUpdate(new Date());
			persistenceManager.getTopicDao().update(topic);

			// Update issue because of update to lastUpdate of topic
			instance().touchIssue(topic.getIssue());
		} catch (SQLException e) {
			throw new PersistenceException("Could not update topic as selected", e);
		}
	}

	/**
	 * A null topic is ignored. Fields are set before the update so they are persisted with it.
	 */
	public void markTopic_processed(ILPTopic topic, boolean processed) throws PersistenceException {
		if (topic == null) {
			return;
		}
		topic.setProcessed(processed);
		topic.setLastUpdate(new Date());

		try {
			persistenceManager.getTopicDao().update(topic);
		} catch (SQLException e) {
			throw new PersistenceException("Could not update topic as processed", e);
		}

		// Update issue because of update to lastUpdate of topic
		instance().touchIssue(topic.getIssue());
	}

	/**
	 * Sets lastUpdate, so the change is seen by modified-after counts, then touches the issue.
	 */
	public void markTopic_bookmarked(ILPTopic topic, boolean bookmarked) throws PersistenceException {
		topic.setBookmarked(bookmarked);
		topic.setLastUpdate(new Date());

		try {
			persistenceManager.getTopicDao().update(topic);
		} catch (SQLException e) {
			throw new PersistenceException("Could not update topic as bookmarked", e);
		}

		// Update issue because of update to lastUpdate of topic
		instance().touchIssue(topic.getIssue());
	}

	/**
	 * Unlike topics, exercises record the change in lastAccess.
	 */
	public void markExercise_bookmarked(ILPExercise exercise, boolean bookmarked) throws PersistenceException {
		exercise.setBookmarked(bookmarked);
		exercise.setLastAccess(new Date());

		try {
			persistenceManager.getExerciseDao().update(exercise);
		} catch (SQLException e) {
			throw new PersistenceException("Could not update exercise as bookmarked", e);
		}
		// Update issue because of update to lastAccess of exercise
		instance().touchIssue(exercise.getIssue());
	}

	/**
	 * Locks the connection source object to serialise with other code that locks it, then runs all
	 * updates in one transaction. Any failure is logged and swallowed, so this never throws
	 * despite its signature. Each topic also touches its issue.
	 */
	public void clearAllProcessedOfIssue(final ILPIssueDef issue) throws PersistenceException {
		try {
			synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
				TransactionManager.callInTransaction(persistenceManager.getConnectionSource(),
						new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								List<ILPTopic> topics = fetchAllProcessedTopicsFromIssue(issue);
								for (Iterator<ILPTopic> it = topics.iterator(); it.hasNext();) {
									ILPTopic topic = it.next();
									instance.markTopic_processed(topic, false);
								}
								return null;
							}
						});
			}
		} catch (Exception e) {
			logger.error("Could not clear processed of issue: " + issue.getIssueId(), e);
		}
	}

	/**
	 * lastUpdate changes only on the first access, while lastAccess is null. Later accesses move
	 * only lastAccess, so counts of topics modified after a date see the first access alone.
	 */
	public void markTopicAsAccessed(ILPTopic topic) throws PersistenceException {
		if (topic.getLastAccess() == null) {
			topic.setLastUpdate(new DateTime());
		}
		topic.setLastAccess(new DateTime());

		try {
			persistenceManager.getTopicDao().update(topic);
		} catch (SQLException e) {
			throw new PersistenceException("Could not update topic", e);
		}

		// Update issue because of update to lastAccess of topic
		instance().touchIssue(topic.getIssue());
	}

	/**
	 * A null issue collection is skipped. Each issue is cleared on its own, and a failure in one
	 * is logged without stopping the rest.
	 */
	public void clearAllLastAccessedOfCourse(ILPCourseDef courseDef) throws PersistenceException {
		ForeignCollection<ILPIssueDef> issues = courseDef.getIssues();
		if (issues != null) {
			for (ILPIssueDef issue : issues) {
				clearAllLastAccessedOfIssue(issue);
			}
		}
	}

	/**
	 * The catch takes Exception, so the PersistenceException thrown inside a loop ends up here and
	 * is only logged. The issue is touched only when both loops complete.
	 */
	private void clearAllLastAccessedOfIssue(ILPIssueDef issue) throws PersistenceException {
		try {
			List<ILPTopic> lastAccessTopics = fetchAllLastAccessTopicsFromIssue(issue);
			for (Iterator<ILPTopic> it = lastAccessTopics.iterator(); it.hasNext();) {
				ILPTopic topic = it.next();
				topic.setLastAccess((DateTime) null);
				try {
					persistenceManager.getTopicDao().update(topic);
				} catch (SQLException e) {
					throw new PersistenceException("Could not update topic", e);
				}
			}

			List<ILPExercise> lastAccessExercises = fetchAllLastAccessExercisesFromIssue(issue);
			for (Iterator<ILPExercise> it = lastAccessExercises.iterator(); it.hasNext();) {
				ILPExercise exercise = it.next();
				exercise.setLastAccess((DateTime) null);
				try {
					persistenceManager.getExerciseDao().update(exercise);
				} catch (SQLException e) {
					throw new PersistenceException("Could not update topic", e);
				}
			}
			instance().touchIssue(issue);
		} catch (Exception e) {
			logger.error("Could not clear last accessed of issue: " + issue.getIssueId(), e);
		}
	}

	/**
	 * The minimum length is the tag length minus 4, so a 10-character tag gives 6. Search order is
	 * the own issue without LIKE, then the whole course without LIKE, then LIKE in the own issue
	 * with a minimum of 3.
	 */
	public ILPTopic detectReferencedTopicFrom_matchingTitle(ILPTopic fromTopic, String tag) throws PersistenceException {
		// First look in own issue
		ILPTopic topic = fetchTopicWithSimilarTitle_minLength_searchWithLike_issue(tag, tag.length() - 4, false, fromTopic.getIssue());
		if (topic == null) {
			// Look in complete book
			topic = fetchTopicWithSimilarTitle_minLength_searchWithLike_returnFirstOnMultiple_issue_course(tag, tag.length() - 4, false, false, null, fromTopic.getIssue().getCourse());
		}
		if (topic == null) {
			// Look for some similar topic in issue
			topic = fetchTopicWithSimilarTitle_minLength_searchWithLike_issue(tag, 3, true, fromTopic.getIssue());
		}
		return topic;
	}

	/**
	 * The own issue is tried first, and only on no match is any tag in the whole course accepted.
	 */
	public ILPTopic detectReferencedTopicFrom_matchingTag(ILPTopic fromTopic, String tag) throws PersistenceException {
		// First look in own issue
		ILPTopic topic = fetchTopicWithTag_issue(tag, fromTopic.getIssue());
		if (topic == null) {
			// Look in complete book
			topic = fetchTopicMatchingAnyTag_course(tag, fromTopic.getIssue().getCourse());
		}
		return topic;
	}

	/**
	 * A blank page number or a null issue yields null.
	 */
	public ILPTopic detectReferencedTopicFromIssue_pageNumber(ILPIssueDef issue, String pageNumber) throws PersistenceException {
		if (StringUtils.isBlank(pageNumber) || issue == null) {
			return null;
		}
		// Look up the reference up to 20 pages back
		ILPTopic topic = instance().fetchFirstTopicWithPageNumber_issue(pageNumber, issue);

		// Courses not based on issues fall back to the whole course: first the exact page, then up
		// to 20 earlier pages. The last topic found on an earlier page is the nearest one before
		// the requested page.
		if (topic == null && !issue.getCourse().isIssueBased()) {
			topic = instance().fetchLastTopicWithPageNumber_course(pageNumber, issue.getCourse());

			if (topic == null) {
				String tmpPageNumber = pageNumber;
				for (int i = 0; i < 20; i++) {
					tmpPageNumber = StringHelper.previousPageNumber(tmpPageNumber);
					// A null previous page number means there is nothing further back to try.
					if (tmpPageNumber == null) {
						break;
					}
					topic = instance().fetchLastTopicWithPageNumber_course(tmpPageNumber, issue.getCourse());
					if (topic != null) {
						break;
					}
				}
			}
		}
		// Issue-based courses walk back only within the given issue.
		if (topic == null && issue.getCourse().isIssueBased()) {
			for (int i = 0; i < 20; i++) {
				// The parameter itself is stepped back, so after this loop it no longer holds the
				// requested page.
				pageNumber = StringHelper.previousPageNumber(pageNumber);
				if (pageNumber == null) {
					return topic;
				}
				topic = instance().fetchLastTopicWithPageNumber_issue(pageNumber, issue);
				if (topic != null) {
					return topic;
				}
			}
		}
		return topic;
	}

	/**
	 * Only Z_PK is selected, so this builder can serve as a one-column IN subquery.
	 */
	private QueryBuilder<ILPResource, Integer> getResourceQueryBuilderForIssue(ILPIssueDef issueDef) throws PersistenceException {
		QueryBuilder<ILPResource, Integer> builder = persistenceManager.getResourceDao().queryBuilder();
		builder.selectColumns("Z_PK");
		try {
			builder.where().eq("ZISSUE", issueDef.getPk());
		} catch (SQLException e) {
			logger.error("Could not query for resources of issue: " + issueDef, e);
			throw new PersistenceException(e);
		}
		return builder;
	}

	public ILPResource fetchResourceWithPk(int pk) throws PersistenceException {
		try {
			List<ILPResource> resources = persistenceManager.getResourceDao().queryBuilder().where().eq("Z_PK", pk).query();
			return firstObject(resources);
		} catch (SQLException e) {
			String s = ExceptionFormatter.formatMultiLine("Could not get resource with pk: " + pk, e);
			logger.error(s, e);
			throw new PersistenceException(s, e);
		}
	}

	/**
	 * On an SQL error this logs without the exception and returns null, so callers must check for
	 * null.
	 */
	public List<ILPResource> fetchAllResourceWithResourceLocation(ILPResource.ResourceLocation location) {
		try {
			return persistenceManager.getResourceDao().queryBuilder().where().eq("ZRESOURCELOCATION", location.getCode()).query();
		} catch (SQLException e) {
			logger.error("Could not fetch all reosurces with location: " + location);
			return null;
		}
	}

	/*
	 * Queries resources, resource groups and counts over the ZILPRESOURCE table and its link tables
	 * through ORMLite. Failure handling differs by method: some wrap the error in
	 * PersistenceException, some log it and return null, and some return 0 or the list collected so
	 * far.
	 */

	public ILPResource fetchResourceWithIdentifier_issue(String resourceIdentifier, ILPIssueDef issueDef) throws PersistenceException {
		try {
			SelectArg selectArg = new SelectArg();
			Where<ILPResource,Integer> where;
			where = persistenceManager.getResourceDao().queryBuilder()
					.where()
					.eq("ZISSUE", issueDef.getPk())
					.and()
					.eq("ZIDENTIFIER", selectArg);
			// Bound at query time, as with every SelectArg here. The identifier is passed as a
			// parameter rather than inlined into the SQL.
			selectArg.setValue(resourceIdentifier);
			return firstObject(where.query());
		} catch (SQLException e) {
			final String msg = ExceptionFormatter.formatMultiLine(
					"Could not get resource with identifier: " +
							resourceIdentifier + " of issue: " +
							issueDef.getIssueId(), e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	/**
	 * Restricts the search to the issues returned by getIssueQueryBuilder for the course. That
	 * list is fetched first, and its result is used in an IN clause.
	 */
	public ILPResource fetchResourceWithIdentifier_course(String resourceIdentifier, ILPCourseDef courseDef) throws PersistenceException {
		try {
			SelectArg selectArg = new SelectArg();
			QueryBuilder<ILPIssueDef,Integer>
				issueQueryBuilder = getIssueQueryBuilder(courseDef);
			Where<ILPResource,Integer> where = persistenceManager.getResourceDao().queryBuilder()
					.where()
					.eq("ZIDENTIFIER", selectArg);
			selectArg.setValue(resourceIdentifier);
			where.and().in("ZISSUE", issueQueryBuilder.query());
			List<ILPResource> resources = where.query();
			return firstObjectWithWarning(resources);
		} catch (SQLException e) {
			final String msg = ExceptionFormatter.formatMultiLine(
					"Could not get resource with identifier: " +
							resourceIdentifier + " of course: " +
							courseDef.getCourseId(), e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	/**
	 * A null issueDef returns null without querying. No match also returns null. Any exception,
	 * not only SQLException, is wrapped in PersistenceException.
	 */
	public ILPResource fetchResourceWithHRef_issue(String href, ILPIssueDef issueDef) throws PersistenceException {
		if (issueDef != null) {
			try {
				SelectArg selectArg = new SelectArg();
				Where<ILPResource,Integer> where;
				where = persistenceManager.getResourceDao().queryBuilder()
						.where()
						.eq("ZISSUE", issueDef.getPk())
					.and()
						.eq("ZHREF", selectArg);
				// SelectArg is bound when the query runs, so setting the value after building the
				// Where is enough. The href is sent as a parameter, so quotes in it need no
				// escaping.
				selectArg.setValue(href);
				List<ILPResource> resources = where.query();
				if (resources.size() > 0) {
					return firstResourceObjectHavingTopic(resources);
				}
			} catch (Exception e) {
				final String msg = ExceptionFormatter.formatMultiLine(
						"Could not get resource with href: " + href +
								" for issue: " + issueDef, e);
				logger.error(msg);
				throw new PersistenceException(msg, e);
			}
		}
		return null;
	}

	/**
	 * Returns null, not an empty list, when issueDef is null. A null or empty resourceGroups array
	 * adds no group filter, so rows of every group match, including ungrouped ones.
	 */
	public List<ILPResource> fetchResourcesWithHRef_issue_resourceGroups (
			String href, ILPIssueDef issueDef, ResourceGroup[] resourceGroups)
			throws PersistenceException {
		List<ILPResource> resources = null;
		if (issueDef != null) {
			try {
				Where<ILPResource,Integer> where;
				where = persistenceManager.getResourceDao().queryBuilder()
								.where()
								.eq("ZISSUE", issueDef.getPk());
				if (resourceGroups != null &&
						resourceGroups.length > 0) {
					List<Integer> groups = new ArrayList<>();
					for (ResourceGroup group : resourceGroups) {
						groups.add(group.getCode());
					}
					where.and().in("ZGROUP", groups);
				}
				SelectArg selectArg = new SelectArg();
				where.and().eq("ZHREF", selectArg);
				selectArg.setValue(href);
				resources = where.query();
			} catch (Exception e) {
				final String msg = ExceptionFormatter.formatMultiLine(
						"Could not get resources with href: "
								+ href + " for issue: " + issueDef, e);
				logger.error(msg);
				throw new PersistenceException(msg, e);
			}
		}
		return resources;
	}

	public List<ILPResource> fetchResourcesWithIdentifier_issue_resourceGroups(
				String identifier, ILPIssueDef issueDef, ResourceGroup[] groups)
				throws PersistenceException {
		List<ILPResource> resources = null;
		if (issueDef != null) {
			try {
				Where<ILPResource,Integer> where;
				where = persistenceManager.getResourceDao().queryBuilder()
						.where()
						.eq("ZISSUE", issueDef.getPk());
				if (groups != null &&
						groups.length > 0) {
					List<Integer> resourceGroups = new ArrayList<>();
					for (ResourceGroup group : groups) {
						resourceGroups.add(group.getCode());
					}
					where.and().in("ZGROUP", resourceGroups);
				}
				where.and().eq("ZIDENTIFIER", identifier);
				resources = where.query();
			} catch (Exception e) {
				final String msg = ExceptionFormatter.formatMultiLine(
						"Could not get resources with identifier: "
								+ identifier + " for issue: " + issueDef, e);
				logger.error(msg);
				throw new PersistenceException(msg, e);
			}
		}
		return resources;
	}

	/**
	 * Among several rows with the same href, a resource attached to a topic is preferred. Only if
	 * none has a topic does the choice fall back to firstObjectWithWarning.
	 */
	private ILPResource firstResourceObjectHavingTopic
												(List<ILPResource> resources) {
		for (ILPResource resource : resources) {
			if (resource.getTopic() != null) {
				return resource;
			}
		}
		return firstObjectWithWarning(resources);
	}

	public ILPResource fetchResourceWithHRef_course(String href, ILPCourseDef courseDef) throws PersistenceException {
		try {
			QueryBuilder<ILPIssueDef,Integer>
					issueQueryBuilder = getIssueQueryBuilder(courseDef);
			List<ILPResource> ilpResources = persistenceManager.getResourceDao().queryBuilder()
					.where()
						.eq("ZHREF", href)
						.and()
						.in("ZISSUE", issueQueryBuilder.query())
					.query();
			return firstObjectWithWarning(ilpResources);
		} catch (SQLException e) {
			final String msg = ExceptionFormatter.formatMultiLine(
					"Could not get resource with href: " + href +
							" for course: " + courseDef, e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	public List<ILPResource> fetchResourcesWithMediaType_issue(String mediaType, ILPIssueDef issueDef) throws PersistenceException {
		try {
			List<ILPResource> ilpResources = persistenceManager.getResourceDao().queryBuilder()
					.where()
					.eq("ZISSUE", issueDef.getPk())
					.and()
					.eq("ZMEDIATYPE", mediaType)
					.query();
			return ilpResources;
		} catch (SQLException e) {
			final String msg = ExceptionFormatter.formatMultiLine(
					"Could not get resources with mediaType: "
							+ mediaType + " for issue: " + issueDef,
								e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	/**
	 * Returns null, not an empty list, when the query fails. The error is only logged.
	 */
	public List<ILPResource> fetchResourcesWithResourceLocation(
			ResourceLocation resourceLocation) {
		try {
			List<ILPResource> ilpResources = persistenceManager.getResourceDao().queryBuilder()
					.where()
					.eq("ZRESOURCELOCATION", resourceLocation.getCode())
					.query();
			return ilpResources;
		} catch (SQLException e) {
			logger.error("Could not get resources with resourceLocation: " +
							resourceLocation, e);
		}
		return null;
	}

	public List<ILPResource> fetchAllResourcesOrderedByIdentifier_issue(
			ILPIssueDef issueDef) throws PersistenceException {
		try {
			List<ILPResource> ilpResources = persistenceManager.getResourceDao().queryBuilder()
					.orderBy("ZIDENTIFIER", true)
					.where()
					.eq("ZISSUE", issueDef.getPk())
					.query();
			return ilpResources;
		} catch (SQLException e) {
			final String msg = ExceptionFormatter.formatMultiLine(
					"Could not get resources with of issue: " + issueDef, e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	private List<ILPResource> fetchAllResourcesWithMediaTypeOrderedByIdentifier_issue(ILPIssueDef issueDef, String mediaType) throws PersistenceException {
		try {
			List<ILPResource> ilpResources = persistenceManager.getResourceDao().queryBuilder()
					.orderBy("ZIDENTIFIER", true)
					.where()
					.eq("ZISSUE", issueDef.getPk())
					.and()
					.eq("ZMEDIATYPE", mediaType)
					.query();
			return ilpResources;
		} catch (SQLException e) {
			final String msg = ExceptionFormatter.formatMultiLine(
					"Could not get resources with of issue: " + issueDef, e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	/**
	 * Tries the exact href, then the lower-cased href, in the given issue. It then tries both in
	 * the first issue of the course. Unlike the incremental variant, it does no percent-decoding
	 * and does not skip the first issue when it equals issue_def.
	 */
	public ILPResource fetchResourceWithHRefIgnoreCase_issueOrFirstIssue
			(String href, ILPIssueDef issue_def) throws PersistenceException {
		ILPResource resource;
		resource = instance().fetchResourceWithHRef_issue(href, issue_def);
		if (resource == null) {
			resource = instance().fetchResourceWithHRef_issue
											(href.toLowerCase(), issue_def);
		}
		// Looking up the first issue dereferences issue_def.getCourse(). A null issue_def
		// therefore fails here rather than returning null.
		if (resource == null) {
			ILPIssueDef firstIssueDef =
					fetchFirstIssueInCourse_courseReference
							(issue_def.getCourse().getCourseId(),
									issue_def.getCourse().getReference());
			resource = instance().fetchResourceWithHRef_issue
							(href, firstIssueDef);
			if (resource == null) {
				resource = fetchResourceWithHRef_issue
						(href.toLowerCase(), firstIssueDef);
			}
		}
		return resource;
	}

	/**
	 * Finds a resource by href, widening the search step by step until one matches. Within one
	 * issue it tries four forms in this order: percent-decoded, raw, decoded lower-cased, then raw
	 * lower-cased. It searches the given issue first, then the course's first issue, then every
	 * issue of the course. A null issueDef or null href returns null.
	 */
	public ILPResource fetchResourceIncrementallyWithHRef_issue
				(String href, ILPIssueDef issueDef) throws PersistenceException {
		ILPResource resource = null;
		if (issueDef != null && href != null) {
			String hrefDecoded =
					StringHelper.decodeFromPercentEscapeString(href);
			// The blank check is on the raw href, not the decoded one. It runs after decoding, so
			// decoding happens even when the result is then discarded.
			if (StringUtils.isBlank(href)) return null;
			resource = fetchResourceWithHRef_issue
					(hrefDecoded, issueDef);
			if (resource == null) {
				resource = fetchResourceWithHRef_issue
						(href, issueDef);
			}
			if (resource == null) {
				resource = fetchResourceWithHRef_issue
						(hrefDecoded.toLowerCase(), issueDef);
			}
			if (resource == null) {
				resource = fetchResourceWithHRef_issue
						(href.toLowerCase(), issueDef);
			}
			// Decoded and raw forms are both tried because stored hrefs may be kept either way.
			// For example, "a%20b.html" matches a row stored as "a b.html" in the first step, or a
			// row stored with the escape in the second.
			if (resource == null) {
				ILPIssueDef firstIssueDef =
						fetchFirstIssueInCourse_courseReference
								(issueDef.getCourse().getCourseId(),
										issueDef.getCourse().getReference());
				// The first issue is skipped when it is the issue already searched. That avoids
				// repeating the same four queries.
				if (firstIssueDef != null && !firstIssueDef.equals(issueDef)) {
					resource = fetchResourceWithHRef_issue
							(hrefDecoded, firstIssueDef);
					if (resource == null) {
						resource = fetchResourceWithHRef_issue
								(href, firstIssueDef);
					}
					if (resource == null) {
						resource = fetchResourceWithHRef_issue
								(hrefDecoded.toLowerCase(), firstIssueDef);
					}
					if (resource == null) {
						resource = fetchResourceWithHRef_issue
								(href.toLowerCase(), firstIssueDef);
					}
				}
				// The loop keeps running over the remaining issues after a match, but every
				// further query is guarded by resource == null. So the first issue in getIssues()
				// order that matches wins.
				if (resource == null) {
					Collection<ILPIssueDef> issues
							= issueDef.getCourse().getIssues();
					for (ILPIssueDef issue : issues) {
						if (resource == null) {
							resource = fetchResourceWithHRef_issue
									(hrefDecoded, issue);
						}
						if (resource == null) {
							resource = fetchResourceWithHRef_issue
									(href, issue);
						}
						if (resource == null) {
							resource = fetchResourceWithHRef_issue
									(hrefDecoded.toLowerCase(), issue);
						}
						if (resource == null) {
							resource = fetchResourceWithHRef_issue
									(href.toLowerCase(), issue);
						}
					}
				}
			}
		}
		return resource;
	}

	/**
	 * A null resourceGroup selects only ungrouped resources (ZGROUP IS NULL), not all groups. The
	 * sort column is used only when it is non-blank.
	 */
	public List<ILPResource> fetchResourcesOfCourse_resourceGroup_sortBy
						(ILPCourseDef courseDef, ResourceGroup resourceGroup,
						 String sortByDbFieldName)
						 throws SQLException, PersistenceException {
		try {
			QueryBuilder<ILPIssueDef,Integer>
				issueQueryBuilder = getIssueQueryBuilder(courseDef);
			QueryBuilder<ILPResource,Integer> resourceQueryBuilder =
					persistenceManager.getResourceDao().queryBuilder();
			if (StringUtils.isNotBlank(sortByDbFieldName)) {
				resourceQueryBuilder.orderBy(sortByDbFieldName,true);
			}
			Where<ILPResource, Integer> where =
					resourceQueryBuilder.where()
							.in("ZISSUE", issueQueryBuilder.query());
			if (resourceGroup != null) {
				where.and().eq("ZGROUP", resourceGroup.getCode());
			} else {
				where.and().isNull("ZGROUP");
			}
			return where.query();
		} catch (SQLException e) {
			final String msg = ExceptionFormatter.formatMultiLine(
							"Could not get resources from course: " +
									courseDef, e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	public List<ILPResource> fetchResourcesOfIssue_resourceGroups_sortBy(
						ILPIssueDef issueDef,
						ResourceGroup[] resourceGroups,
						String sortByDBFieldName) throws SQLException {
		QueryBuilder<ILPResource,Integer> resourceQueryBuilder =
													persistenceManager.getResourceDao().queryBuilder();
		if (StringUtils.isNotBlank(sortByDBFieldName)) {
			resourceQueryBuilder.orderBy(sortByDBFieldName, true);
		}
		Where<ILPResource, Integer> where =
				resourceQueryBuilder.where()
						.eq("ZISSUE", issueDef.getPk());
		limitByResourceGroupsAndReferences
				( resourceGroups, null, where);
		return where.query();
	}

	/**
	 * Returns resources linked through the ILPTopic_Resource join table to the issue's topics of
	 * the given type. It also returns resources of the issue that have a local path. Any exception
	 * is logged and yields null.
	 */
	public List<ILPResource> fetchResourcesReferencedByTopicsOfIssue_resourceGroups_resourceReferences_topicType_sortBy
			(ILPIssueDef issueDef,
			 ResourceGroup[] resourceGroups,
			 ResourceReference[] resourceReferences,
			 TopicType topicType,
			 String sortByDBFieldName) throws SQLException {
		try {
			QueryBuilder<ILPTopic,Integer>
				topicQueryBuilder = getTopicQueryBuilderForIssue
											(issueDef, topicType);
			QueryBuilder<ILPTopic_Resource,Integer>
				topicResourceQueryBuilder = persistenceManager.getTopicResourceDao().queryBuilder();
			topicResourceQueryBuilder.selectColumns("Z_RESOURCES");
			topicResourceQueryBuilder.where().in("Z_TOPICS",topicQueryBuilder);
			QueryBuilder<ILPResource,Integer> resourceQueryBuilder =
					persistenceManager.getResourceDao().queryBuilder();
			if (StringUtils.isNotBlank(sortByDBFieldName)) {
				resourceQueryBuilder.orderBy(sortByDBFieldName, true);

			}
			// The OR is built first so the group and reference filters appended afterwards apply
			// to both alternatives.
			Where<ILPResource, Integer> where =
					resourceQueryBuilder.where();
			where
				.or(
					where
						.in("Z_PK", topicResourceQueryBuilder)
					,
					where
						.and(
							where
								.isNotNull("ZLOCALPATH")
							,
							where
								.in("ZISSUE", issueDef)
						)
				);
			limitByResourceGroupsAndReferences
					( resourceGroups, resourceReferences, where);
			return where.query();
		} catch (Exception e) {
			logger.error("Could not query referenced resources by topics of issue: " +
							issueDef, e);
			return null;
		}
	}

	/**
	 * Selects resources linked to the issue's exercises of the given group through the
	 * ILPExercise_Resource join table. Any exception is logged and yields null.
	 */
	public List<ILPResource> fetchResourcesReferencedByExercisesOfIssue_resourceGroups_resourceReferences_exerciseGroup_sortBy
			(ILPIssueDef issueDef,
			 ResourceGroup[] resourceGroups,
			 ResourceReference[] resourceReferences,
			 ExerciseGroup exerciseGroup,
			 String sortByFieldName) throws SQLException {
		try {
			QueryBuilder<ILPExercise,Integer> exerciseQueryBuilder =
					getExerciseQueryBuilderForIssue(issueDef, exerciseGroup);
			QueryBuilder<ILPExercise_Resource,Integer>
				exerciseResourceQueryBuilder = persistenceManager.getExerciseResourceDao().queryBuilder();
			exerciseResourceQueryBuilder.selectColumns("Z_RESOURCES");
			exerciseResourceQueryBuilder.where().in("Z_EXERCISES",exerciseQueryBuilder);
			QueryBuilder<ILPResource,Integer> resourceQueryBuilder =
					persistenceManager.getResourceDao().queryBuilder();
			if (StringUtils.isNotBlank(sortByFieldName)) {
				resourceQueryBuilder.orderBy("ZORDER", true);
			}
			Where<ILPResource, Integer> where =
					resourceQueryBuilder.where()
							.in("Z_PK", exerciseResourceQueryBuilder);
			limitByResourceGroupsAndReferences
					( resourceGroups, resourceReferences, where);
			return where.query();
		} catch (Exception e) {
			logger.error("Could not query referenced resources by exercises of issue: " +
					issueDef, e);
			return null;
		}
	}

	/**
	 * Shared filter appended with AND. A null resourceGroups restricts to rows with ZGROUP IS
	 * NULL, while an empty array adds no group filter at all. This null rule is the opposite of
	 * the fetchResourcesWith*_issue_resourceGroups methods, where null means no filter.
	 */
	private void limitByResourceGroupsAndReferences(
				ResourceGroup[] resourceGroups,
				ResourceReference[] resourceReferences,
				Where<ILPResource, Integer> where) throws SQLException {
		if (resourceGroups != null) {
			List<Integer> resourceGroupIds = new ArrayList<>();
			for (ResourceGroup group : resourceGroups) {
				resourceGroupIds.add(group.getCode());
			}
			if (resourceGroupIds.size() > 0) {
				where.and().in("ZGROUP", resourceGroupIds);
			}
		} else {
			where.and().isNull("ZGROUP");
		}
		// filter by resourceReferences
		if (resourceReferences != null) {
			// Null or empty resourceReferences leaves ZREFERENCETYPE unfiltered.
			List<Integer> resourceReferenceIds = new ArrayList<>();
			for (ResourceReference reference : resourceReferences) {
				resourceReferenceIds.add(reference.getCode());
			}
			if (resourceReferenceIds.size() > 0) {
				where.and().in("ZREFERENCETYPE", resourceReferenceIds);
			}
		}
	}

	/**
	 * Filters in memory over topic.getReferencedResources(), so the result keeps that list's
	 * order.
	 */
	public List<ILPResource> fetchResourcesOfTopic_resourceGroups_sortBy(ILPTopic topic,
																  ResourceGroup[] resourceGroups,
																  String sortBy) {
		List<ILPResource> result = new ArrayList<>();
		List<ILPResource> resources = topic.getReferencedResources();
		for (ILPResource resource : resources) {
			// A null resourceGroups keeps every resource. An empty array keeps none, since
			// contains is false for every element.
			if (resourceGroups == null) {
				result.add(resource);
			} else {
				if (ArrayUtils.contains(resourceGroups, resource.getResourceGroup())) {
					result.add(resource);
				}
			}
		}
		return result;
	}

	/**
	 * Same group rule as for topics: null keeps all, and an empty array keeps none. The reference
	 * filtering is left to exercise.getReferencedResources.
	 */
	public List<ILPResource> fetchResourcesOfExercise_resourceGroups_resourceReferences_sortBy(ILPExercise exercise,
																  ResourceGroup[] resourceGroups,
																  ResourceReference[] resourceReferences,
																  String sortBy) {
		List<ILPResource> result = new ArrayList<>();
		List<ILPResource> resources = exercise.getReferencedResources(resourceReferences);
		for (ILPResource resource : resources) {
			if (resourceGroups == null) {
				result.add(resource);
			} else {
				if (ArrayUtils.contains(resourceGroups, resource.getResourceGroup())) {
					result.add(resource);
				}
			}
		}
		return result;
	}

	/**
	 * issueDef takes precedence when both are given. When both are null, the method throws
	 * PersistenceException before any SQL runs.
	 */
	public List<ResourceGroup> fetchResourceGroupsOfIssue_orCourse(ILPIssueDef issueDef, ILPCourseDef courseDef) throws PersistenceException {
		String sql = null;
		final List<ResourceGroup> resourceGroups = new ArrayList<>();
		try {
			// The primary key is formatted straight into the raw SQL. Only the pk value is
			// variable; the table and column names are fixed literals.
			if (issueDef != null) {
				sql = String.format(Locale.ENGLISH,
						"SELECT DISTINCT %s.%s FROM %s where %s.%s = %s",
								"ZILPRESOURCE", "ZGROUP", "ZILPRESOURCE",
								"ZILPRESOURCE", "ZISSUE", issueDef.getPk());
			} else if (courseDef != null){
				// The query joins resources to their issue and the issue to its course, then keeps
				// rows of the given course pk. It yields the distinct groups used anywhere in the
				// course.
				sql = String.format(Locale.ENGLISH,
						"SELECT DISTINCT %s.%s FROM %s INNER JOIN %s ON %s.%s = %s.%s INNER JOIN %s ON %s.%s = %s.%s where %s.%s = %s",
								"ZILPRESOURCE", "ZGROUP", "ZILPRESOURCE",
								"ZILPISSUEDEF", "ZILPRESOURCE", "ZISSUE",
								"ZILPISSUEDEF", "Z_PK",
								"ZILPCOURSEDEF", "ZILPISSUEDEF", "ZCOURSE",
								"ZILPCOURSEDEF", "Z_PK",
								"ZILPCOURSEDEF", "Z_PK", courseDef.getPk());

			} else {
				throw new PersistenceException("Neither issue nor course provided to query resourceGroups");
			}
			// Raw results come back as strings. The group code is in column 0 and is parsed back
			// to an int for ResourceGroup.getByCode.
			GenericRawResults<String[]> rawResults = persistenceManager.getResourceDao().queryRaw(sql);
			for (String[] result : rawResults) {
				String resourceGroupCode = result[0];
				// Ungrouped resources produce a NULL row, which is skipped, so "no group" never
				// appears in the list.
				if (resourceGroupCode != null) {
					ResourceGroup resourceGroup = ResourceGroup.getByCode(Integer.parseInt(resourceGroupCode));
					resourceGroups.add(resourceGroup);
				}
			}
			// now sort the list by name
			Collections.sort(resourceGroups, new Comparator<ResourceGroup>() {
				@Override
				public int compare(ResourceGroup o1, ResourceGroup o2) {
					// Ordered by the localized plural name. The order can change with the current
					// locale.
					return o1.localizedPluralName().compareTo(o2.localizedPluralName());
				}
			});
		} catch (SQLException e) {
			// On SQLException the error is only logged. The groups collected so far are returned,
			// possibly unsorted if the failure came before sorting.
			String msg = ExceptionFormatter.formatMultiLine("Could not select distinct resourcGroups on issue: " + issueDef, e);
			logger.error(msg, e);
		}
		return resourceGroups;
	}

	/**
	 * Keeps the order of resourceGroups and drops any group not in onlyThese. A null
	 * resourceGroups gives an empty list.
	 */
	public List<ILPResource.ResourceGroup> filterResourceGroups(List<ILPResource.ResourceGroup> resourceGroups, ILPResource.ResourceGroup[] onlyThese) {
		List<ILPResource.ResourceGroup> result = new ArrayList<>();
		if (resourceGroups == null) return result;
		// A null onlyThese makes Arrays.asList throw NullPointerException.
		List<ILPResource.ResourceGroup> filterList = Arrays.asList(onlyThese);
		for (ILPResource.ResourceGroup group : resourceGroups) {
			if (filterList.contains(group)) {
				result.add(group);
			}
		}
		return result;
	}

	/**
	 * Counts over all issues and courses. A failure is logged and reported as 0, so an error
	 * cannot be told apart from no matches.
	 */
	public long countResourcesHavingNoResourceGroups() {
		try {
			long count = persistenceManager.getResourceDao().countOf(
					persistenceManager.getResourceDao().queryBuilder()
						.setCountOf(true)
						.where()
							.isNull("ZGROUP")
						.prepare());
			return count;
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatMultiLine(
							"Could not count empty resourceGroups", e);
			logger.error(msg, e);
		}
		return 0;
	}

	/**
	 * A null course or any failure yields 0. Here the issue query builder is passed as a subquery
	 * rather than executed first.
	 */
	public long countResourcesHavingNoResourceGroupsOfCourse(ILPCourseDef courseDef) {
		if (courseDef == null) return 0;
		try {
			QueryBuilder<ILPIssueDef,Integer>
					issueQueryBuilder = getIssueQueryBuilder(courseDef);
			long count = persistenceManager.getResourceDao().countOf(
					persistenceManager.getResourceDao().queryBuilder()
							.setCountOf(true)
							.where()
							.in("ZISSUE", issueQueryBuilder)
							.and()
							.isNull("ZGROUP")
							.prepare());
			return count;
		} catch (Exception e) {
			String msg = ExceptionFormatter.formatMultiLine(
					"Could not count resources having no resource group of course: " +
				courseDef, e);
			logger.error(msg, e);
		}
		return 0;
	}

	/**
	 * Downloadable means ZLOCALPATH is set. A null issue counts as 0, but a query failure is
	 * thrown as PersistenceException.
	 */
	public long countDownloadableResourcesOfIssue(ILPIssueDef issueDef) throws PersistenceException {
		if (issueDef == null) return 0;
		try {
			long count = persistenceManager.getResourceDao().countOf(
					persistenceManager.getResourceDao().queryBuilder()
							.setCountOf(true)
							.where()
							.eq("ZISSUE", issueDef.getPk())
							.and()
							.isNotNull("ZLOCALPATH")
							.prepare());
			return count;
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatMultiLine(
					"Could not count downloadable resources of issue: " +
							issueDef.getIssueId(), e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	/**
	 * Executes the course's issue query first and uses its result in the IN clause. A null course
	 * counts as 0, and failures are thrown.
	 */
	public long countDownloadableResourcesOfCourse(ILPCourseDef courseDef) throws PersistenceException {
		if (courseDef == null) return 0;
		try {
			QueryBuilder<ILPIssueDef,Integer>
					issueQueryBuilder
					= getIssueQueryBuilder(courseDef);
			long count = persistenceManager.getResourceDao().countOf(
					persistenceManager.getResourceDao().queryBuilder()
							.setCountOf(true)
							.where()
							.in("ZISSUE", issueQueryBuilder.query())
							.and()
							.isNotNull("ZLOCALPATH")
							.prepare());
			return count;
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatMultiLine(
					"Could not count downloadable resources of course: " +
							courseDef.getCourseId(), e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}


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
			// An empty resource at the end breaks the last run, so that it is handled like the others.
			sortedResources.add(new ILPResource());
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
			where.eq("ZURL", url);
			where.or(
					where.in("ZTOPIC", subQBTopics), 
					where.in("ZANSWER", answers));
			where.and(2);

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

	/*
	 * Manager that provides access to entities related to courses, issues,
	 * exercises and assessements.
	 *
	 */

	/**
	 * Fetches the exercises of issue with exerciseGroup and level, sorted by sortBy.
	 * Returns null if issue is null.
	 * @param issue ILPIssueDef
	 * @param exerciseGroup ExerciseGroup
	 * @param level Integer
	 * @param sortBy String
	 * @return the exercises
	 * @throws PersistenceException 
	 */
	public List<ILPExercise> prepareFetchedResultsControllerWithExercisesOfIssue_exerciseGroup_level_sortBy(ILPIssueDef issue, final ExerciseGroup exerciseGroup,
			final Integer level, final String sortBy) throws PersistenceException {
		try {
			String sortKey_ = ILPExercise.sqlFieldForName(sortBy);            
			if (issue == null) {
				return null;
			}
			// The issue filter is always present, and level and group add optional AND clauses.
			Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder()
				.orderBy(sortKey_, true).where().eq("ZISSUE", issue.getPk());
			// A null level matches all levels.
			if (level != null) {
				where.and().eq("ZLEVEL", level);
			}
			// A null group and ANY both skip the group filter.
			if (exerciseGroup != null && !exerciseGroup.equals(ExerciseGroup.EXERCISE_GROUP_ANY)) {
				where.and().eq("ZGROUP", exerciseGroup.getCode());
			}
			return where.query();
		} catch (SQLException e) {
			// Only a SQLException is logged and wrapped. Other runtime exceptions pass through
			// unchanged.
			String message = ExceptionFormatter.formatMultiLine("Could not get exercises with exerciseGroup: " + exerciseGroup + " for issue: " + issue, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

     
	/**
	 * Fetches the exercises of an issue or, if issue is null, of a course, sorted by sortBy and
	 * filtered by processed state, difficulty, group, rating and tag.
	 * With filterExclusive the difficulty must match exactly, otherwise it must be at most difficultyMax.
	 * Returns null if both issue and course are null.
	 * @param issue ILPIssueDef
	 * @param course ILPCourseDef
	 * @param exerciseGroup ExerciseGroup
	 * @param sortBy String
	 * @param difficultyMax ExerciseDifficultyType
	 * @param filterExclusive boolean
	 * @param tag String
	 * @param onlyProcessed Boolean
	 * @param rateMin Float
	 * @param rateMax Float
	 * @return the exercises
	 * @throws PersistenceException 
	 */
	public List<ILPExercise> prepareFetchedResultsControllerWithExercisesOfIssue_orCourse_exerciseGroup_sortBy_difficulty_filterExclusive_tag_processed_ratingGTE_ratingLTE(
			ILPIssueDef issue, ILPCourseDef course, final ExerciseGroup exerciseGroup,
			final String sortBy, final ExerciseDifficultyType difficultyMax, final boolean filterExclusive,
			final String tag, final Boolean onlyProcessed, final Float rateMin,
			final Float rateMax) throws PersistenceException {
		try {
			String sortKey_ = ILPExercise.sqlFieldForName(sortBy);            
			// Returns null, not an empty list, when both issue and course are null, so callers
			// must check for null.
			if (issue == null && course == null) {
				return null;
			}
			Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder().orderBy(sortKey_, true).where();
			// Each optional filter in this method ends with a trailing and(), which leaves an AND
			// open for the next clause. The issue or course clause below always supplies it, so it
			// must stay after these filters and must always push a clause. A null onlyProcessed
			// adds no filter, and false also matches NULL ZPROCESSED.
			if (onlyProcessed != null) {
				if (onlyProcessed) {
					where.eq("ZPROCESSED", true).and();
				} else {
					where.or(where.isNull("ZPROCESSED"), where.eq("ZPROCESSED", false)).and();
				}
			}
			// Exclusive mode keeps only rows with exactly difficultyMax, plus rows with a NULL
			// difficulty. A null difficultyMax, UNDEFINED or ALL adds no clause.
			if (filterExclusive) {
				if (difficultyMax != null && difficultyMax != ExerciseDifficultyType.EXERCISE_DIFFICULTY_UNDEFINED
						&& difficultyMax != ExerciseDifficultyType.EXERCISE_DIFFICULTY_ALL) {
					where.or(where.isNull("ZDIFFICULTY"), where.eq("ZDIFFICULTY", difficultyMax.getCode())).and();
				}
			} else {
				// Non-exclusive mode keeps rows with codes up to difficultyMax.getCode(), plus
				// NULL. A null difficultyMax, UNDEFINED or HEAVY adds no clause, so every
				// difficulty passes.
				if (difficultyMax != null && difficultyMax != ExerciseDifficultyType.EXERCISE_DIFFICULTY_UNDEFINED
						&& difficultyMax != ExerciseDifficultyType.EXERCISE_DIFFICULTY_HEAVY) {
					where.or(where.isNull("ZDIFFICULTY"), where.le("ZDIFFICULTY", difficultyMax.getCode())).and();
				}
			}
			// An issue takes precedence over a course when both are given. In the course case the
			// course's issues are loaded first, then ZISSUE is matched against that list.
			if (issue != null) {
				where.eq("ZISSUE", issue.getPk());
			} else if (course != null) {
				QueryBuilder<ILPIssueDef, Integer> issueFetch = getIssueQueryBuilder(course);
				where.in("ZISSUE", issueFetch.query());
			} else {
				throw new PersistenceException("Either course or issue must be set to query exercises");
			}
			// A clause is already present from here on, so each optional filter carries a leading
			// and().
			if (exerciseGroup != null && !exerciseGroup.equals(ExerciseGroup.EXERCISE_GROUP_ANY)) {
				where.and().eq("ZGROUP", exerciseGroup.getCode());
			}
			if (rateMin != null) {
				where.and().ge("ZRATING", rateMin);
			}
			if (rateMax != null) {
				where.and().le("ZRATING", rateMax);
			}
			if (tag != null) {
				where.and().eq("ZTAG", tag);
			}
			return where.query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get exercises with exerciseGroup: " + exerciseGroup + " and filter for issue: " + issue, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * Fetches the exercises of an issue, a course or the given courses, sorted by sortBy and
	 * filtered by processed state, difficulties, group, rating, classifications and bookmark.
	 * Returns an empty list if courses is empty or does not contain the course of the issue or course.
	 * @param issue ILPIssueDef
	 * @param course ILPCourseDef
	 * @param exerciseGroup ExerciseGroup
	 * @param sortBy String
	 * @param difficulties List<ExerciseDifficultyType>
	 * @param classifications List<ILPClassification>
	 * @param onlyProcessed Boolean
	 * @param rateMin Float
	 * @param rateMax Float
	 * @param onlySelected boolean - only exercises with a bookmark color
	 * @param courses List<ILPCourseDef>
	 * @return the exercises
	 * @throws PersistenceException 
	 */
	public List<ILPExercise> prepareFetchedResultsControllerWithExercisesOfIssue_orCourse_exerciseGroup_sortBy_difficulty_filterExclusive_classifications_processed_ratingGTE_ratingLTE(
			final ILPIssueDef issue, 
			final ILPCourseDef course, 
			final ExerciseGroup exerciseGroup,
			final String sortBy, 
			final List<ExerciseDifficultyType> difficulties, 
			final List<ILPClassification> classifications,
			final Boolean onlyProcessed, 
			final Float rateMin,
			final Float rateMax, 
			final boolean onlySelected,
			List<ILPCourseDef> courses) throws PersistenceException{
		ILPCourseDef usedCourse = course;
		try {
			// A null courses means no course restriction. A non-null empty list allows no course,
			// so nothing matches.
			if (courses != null && courses.isEmpty()) {
				// An empty course filter matches nothing
				return new ArrayList<>();
			}
			String sortKey_ = ILPExercise.sqlFieldForName(sortBy);
			// Filled only when courses is given and neither issue nor course is, so that exercises
			// are limited to the issues of those courses.
			List<ILPIssueDef> issues_ = null;                    
			if (courses != null) {
				// With an issue or a course, courses only gates the call. The issue's own course
				// replaces course for the check, and if it is not in courses the result is empty.
				// When it is allowed, the query filters by the issue or course alone. An issue
				// without a course skips the check.
				if (issue != null || course != null) {
					if (issue != null) {
						usedCourse = issue.getCourse();
					}
					if (usedCourse != null) {
						if (!courses.contains(usedCourse)) {
							return new ArrayList<>();
						}
					}
				} else {
					// Select all course issues
					issues_ = persistenceManager.getIssueDefDao().queryBuilder().where().in("ZCOURSE", courses).query();
				}
			}
			Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder().orderBy(sortKey_, true).where();
			// Number of top-level clauses pushed so far; every filter below adds exactly one.
			int index = 0;
			// A null onlyProcessed adds no processed filter. With false, rows whose ZPROCESSED is
			// NULL match as well, because an SQL equality never matches NULL. The or(...) is a
			// single clause, hence index 1.
			if (onlyProcessed != null) {
				if (onlyProcessed) {
					where.eq("ZPROCESSED", true);
				} else {
					where.or(where.isNull("ZPROCESSED"), where.eq("ZPROCESSED", false));
				}
				index = 1;
			}
			if (difficulties != null && !difficulties.isEmpty() 
					&& !difficulties.contains(ExerciseDifficultyType.EXERCISE_DIFFICULTY_ALL)) {
				// A null or empty list, or one containing ALL, turns the difficulty filter off.
				// The in() and the two or() calls below fold into one clause, (in OR null) OR
				// undefined, so the whole block counts once in index. Rows without a difficulty or
				// with UNDEFINED always pass.
				List<Integer> difficultyCodes = new ArrayList<>();
				for (ExerciseDifficultyType diff : difficulties) {
					difficultyCodes.add(diff.getCode());
				}
				where.in("ZDIFFICULTY", difficultyCodes);
				// Also select exercises without a defined difficulty
				where.or().isNull("ZDIFFICULTY");
				where.or().eq("ZDIFFICULTY", ExerciseDifficultyType.EXERCISE_DIFFICULTY_UNDEFINED.getCode());
				index++;
			}
			// The issue clause uses issue first, then course, then issues_. With none of them set,
			// no issue clause is added.
			if (issue != null) {
				where.eq("ZISSUE", issue.getPk());
				index++;
			} else if (course != null) {
				QueryBuilder<ILPIssueDef, Integer> issueFetch = getIssueQueryBuilder(course);
				where.in("ZISSUE", issueFetch.query());
				index++;
			} else if (issues_ != null) {
				where.in("ZISSUE", issues_);
				index++;
			}
			if (exerciseGroup != null && !exerciseGroup.equals(ExerciseGroup.EXERCISE_GROUP_ANY)) {
				where.eq("ZGROUP", exerciseGroup.getCode());
				index++;
			}
			if (rateMin != null) {
				where.ge("ZRATING", rateMin);
				index++;
			}
			if (rateMax != null) {
				where.le("ZRATING", rateMax);
				index++;
			}
			// Exercises of all classifications are pooled, so a match in any one classification
			// passes. The lookup is also narrowed by exerciseGroup and issue. A pk found twice is
			// harmless inside IN.
			if (classifications != null && !classifications.isEmpty()) {
				List<Integer> filterPks_ = new ArrayList<>();
				for (ILPClassification classification : classifications) {
					// The sort key only affects lookup order, because only the pks are kept.
					for (ILPExercise exercise : persistenceManager.lookupExercisesForClassification(classification, "ZSORTKEY", exerciseGroup, issue)) {
						filterPks_.add(exercise.getPk());
					}
				}
				where.in("Z_PK", filterPks_);
				index++;
			}
			// Keeps only exercises that have a bookmark color index set.
			if (onlySelected) {
				where.isNotNull("ZBOOKMARKCOLORINDEX");
				index++;
			}
			List<ILPExercise> fetchedExercises;
			// Where.and(index) takes the last index clauses off the builder's stack and joins them
			// with AND, so index must equal exactly the number of top-level clauses pushed above.
			// Each filter block pushes one clause and increments once. A filter that pushes a
			// clause without counting it, or counts without pushing, breaks the query. Example:
			// onlyProcessed true, an issue and rateMin set give index 3, so the query is processed
			// AND issue AND rating >= rateMin.
			if (index > 0) {
				// Combine all collected clauses with AND
				where.and(index);
				fetchedExercises = where.query();
			} else {
				// With no filter the Where holds no clause, and ORMLite accepts neither and(0) nor
				// an empty Where, so a fresh builder without a WHERE is queried. It returns every
				// exercise in the store, sorted.
				fetchedExercises = persistenceManager.getExerciseDao().queryBuilder().orderBy(sortKey_, true).query();
			}
			return fetchedExercises;
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get exercises with exerciseGroup: " + exerciseGroup + " and filter for issue: " + issue, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}
    
	// Basic fetch support for exercises
    
	/**
	 * Gets the number of exercises in the the persistent store.
	 * @return the number of exercises, 0 on error
	 */
	public long countExercises() {
		long count_ = 0;
		try {
			// Errors leave count_ at 0, which cannot be told apart from an empty store.
			count_ = persistenceManager.getExerciseDao().queryBuilder().countOf();
		} catch (Exception e) {
			logger.error("Could not count exercises", e);
		}
		return count_;
	}


	/**
	 * Gets the persisted Exercise entity for the primary key or returns
	 * null if no object exists.
	 *
	 * @param pk Primary key for the entity.
	 * @return The Exercise entity for the primary key or null if no object exists.
	 * @throws PersistenceException 
	 */
	public ILPExercise fetchExerciseWithPk(int pk) throws PersistenceException {
		try {      
			return persistenceManager.getExerciseDao().queryForId(pk);
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get exercise with pk: " + pk, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * Gets the persistent Exercise entities with nodeId.
	 * Warning, some exercise nodeIds may be duplicate !
	 *
	 * @param nodeId String which is the value of nodeId.
	 * @return The list of Exercise entities with nodeId, empty list on error.
	 */
	public List<ILPExercise> fetchExercisesWithNodeId(final String nodeId) {
		List<ILPExercise> exercises_ = null;
		try {
			// Errors give an empty list, the same as no match. A nodeId may occur on several
			// exercises.
			exercises_ = persistenceManager.getExerciseDao().queryBuilder().where()
					.eq("ZNODEID", nodeId).query();
		} catch (Exception e) {
			logger.error("Could not fetch exercises with nodeId: " + nodeId, e);
			exercises_ = new ArrayList<>();
		}
		return exercises_;
	}

	/**
	 * Gets the persistent exercises from an issue which has nodeIds defined.
	 *
	 * @param issue ILPIssueDef - Issue from which to fetch exercises.
	 * @return All the exercises from an issue which have nodeId fields not null, empty list on error.
	 */
	public List<ILPExercise> fetchAllExercisesHavingNodeIdsFromIssue(final ILPIssueDef issue) {
		List<ILPExercise> exercises_ = null;
		try {         
			// Any exception, including one from a null issue, is caught and gives an empty list,
			// so an empty result can mean no match or a failure.
			exercises_ = persistenceManager.getExerciseDao().queryBuilder().orderBy("ZORDER", true)
				.where().eq("ZISSUE", issue.getPk()).and().isNotNull("ZNODEID").query();
		} catch (Exception e) {
			logger.error("Could not fetch exercises with not empty nodeIds from issue: " + issue, e);
			exercises_ = new ArrayList<>();
		}
		return exercises_;
	}

	/**
	 * Gets the first persisted Exercise entity with nodeId or null if no object exists.
	 *
	 * @param nodeId String which is the value of nodeId.
	 * @return The first Exercise entity with nodeId or null if no object exists.
	 */
	public ILPExercise fetchAnyExerciseWithNodeId(final String nodeId) {
		ILPExercise exercise_ = null;
		try {         
			// fetchExercisesWithNodeId returns an empty list on error, so a failed lookup arrives
			// here the same way as no match.
			exercise_ = firstObject(fetchExercisesWithNodeId(nodeId));
		} catch (Exception e) {
			logger.error("Could not fetch exercise with nodeId: " + nodeId, e);
		}
		return exercise_;
	}

	/**
	 * Gets the persisted Exercise entity in course with nodeId or null if no object exists.
	 *
	 * @param nodeId String which is the value of nodeId.
	 * @param course ILPCourseDef - Course where to search exercise, or null for all courses.
	 * @return The first Exercise entity with nodeId in course or null if no object exists.
	 */
	public ILPExercise fetchExerciseWithNodeId(final String nodeId, final ILPCourseDef course) {
		ILPExercise exercise_ = null;
		try {
			// Passing the QueryBuilder itself to in() runs the issue lookup as a subquery in the
			// same statement. The other methods load the issues first with query(). A null course
			// searches all courses.
			Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder().where().eq("ZNODEID", nodeId);
			if (course != null) {
				where.and().in("ZISSUE", getIssueQueryBuilder(course));
			}
			exercise_ = firstObject(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch exercise with nodeId: " + nodeId, e);
		}
		return exercise_;
	}

	/**
	 * Gets the first persisted Exercise entity of the issue with the given reference,
	 * or null if reference is null or no object exists.
	 *
	 * @param reference String with the reference for the entity.
	 * @param issue ILPIssueDef
	 * @param exerciseGroup ExerciseGroup
	 * @return The Exercise entity with the given filter or null if no object exists.
	 * @throws PersistenceException 
	 */
	public ILPExercise fetchExerciseWithReference_issue_exerciseGroup(String reference, ILPIssueDef issue, ExerciseGroup exerciseGroup)
			throws PersistenceException {
		if (reference == null) {
			return null;
		}
		try {
			// issue must not be null. The NullPointerException from getPk() is not a SQLException,
			// so it escapes uncaught.
			Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder()
				.orderBy("ZORDER", true).where().eq("ZISSUE", issue.getPk()).and().eq("ZREFERENCE", reference);
			// ANY is tested with ANY.equals, so a null group is not ANY and reaches getCode().
			// Callers pass ANY, not null, to match every group.
			if (!ExerciseGroup.EXERCISE_GROUP_ANY.equals(exerciseGroup)) {
				where.and().eq("ZGROUP", exerciseGroup.getCode());
			}

			// The list is sorted ascending by ZORDER, so its first element has the lowest order.
			return firstObjectWithWarning(where.query());
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get exercise with exerciseGroup: " + exerciseGroup
					+ ", reference: " + reference + " for issue: " + issue, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * Gets the first persisted Exercise entity of the course with the given reference,
	 * or null if reference is null or no object exists.
	 *
	 * @param reference String with the reference for the entity.
	 * @param course ILPCourseDef
	 * @param exerciseGroup ExerciseGroup
	 * @return The Exercise entity with the given filter or null if no object exists.
	 * @throws PersistenceException 
	 */
	public ILPExercise fetchExerciseWithReference_course_exerciseGroup(String reference, ILPCourseDef course, ExerciseGroup exerciseGroup) throws PersistenceException {
		if (reference == null) {
			return null;
		}
		try {
			Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder()
				.orderBy("ZORDER", true).where().eq("ZREFERENCE", reference);
			// Callers pass ANY, not null, to match every group. The course's issues are loaded in
			// a separate query before the exercises.
			if (!ExerciseGroup.EXERCISE_GROUP_ANY.equals(exerciseGroup)) {
				where.and().eq("ZGROUP", exerciseGroup.getCode());
			}
			where.and().in("ZISSUE", getIssueQueryBuilder(course).query());
			return firstObjectWithWarning(where.query());
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get exercise with exerciseGroup: " + exerciseGroup
					+ ", reference: " + reference + " for course: " + course, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * Gets the first persisted Exercise entity of the course whose reference matches the
	 * given LIKE pattern, or null if reference is null or no object exists.
	 *
	 * @param reference String with the LIKE pattern of the reference for the entity.
	 * @param course ILPCourseDef
	 * @param exerciseGroup ExerciseGroup
	 * @return The Exercise entity with the given filter or null if no object exists.
	 * @throws PersistenceException 
	 */
	public ILPExercise fetchExerciseWithReferenceLike_course_exerciseGroup(String reference, ILPCourseDef course, ExerciseGroup exerciseGroup) throws PersistenceException {
		if (reference == null) {
			return null;
		}
		try {
			// SelectArg binds the reference as a statement parameter rather than SQL text, so its
			// value must be set before query() runs. The % and _ characters in reference act as
			// LIKE wildcards.
			SelectArg referenceSelectArg = new SelectArg();
			Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder()
				.orderBy("ZORDER", true).where().like("ZREFERENCE", referenceSelectArg);
			if (!ExerciseGroup.EXERCISE_GROUP_ANY.equals(exerciseGroup)) {
				where.and().eq("ZGROUP", exerciseGroup.getCode());
			}
			where.and().in("ZISSUE", getIssueQueryBuilder(course).query());
			referenceSelectArg.setValue(reference);
			return firstObjectWithWarning(where.query());
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get exercise with exerciseGroup: " + exerciseGroup
					+ ", reference: " + reference + " for course: " + course, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * Gets the first persisted Exercise entity of the issue whose reference matches the
	 * given LIKE pattern, or null if reference is null or no object exists.
	 *
	 * @param reference String with the LIKE pattern of the reference for the entity.
	 * @param issue ILPIssueDef
	 * @param exerciseGroup ExerciseGroup
	 * @return The Exercise entity with the given filter or null if no object exists.
	 * @throws PersistenceException 
	 */
	public ILPExercise fetchExerciseWithReferenceLike_issue_exerciseGroup(String reference, ILPIssueDef issue, ExerciseGroup exerciseGroup) throws PersistenceException {
		if (reference == null) {
			return null;
		}
		try {

			// The reference is bound as a SelectArg parameter and set just before query(); % and _
			// act as LIKE wildcards.
			SelectArg referenceSelectArg = new SelectArg();
			Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder()
				.orderBy("ZORDER", true).where().eq("ZISSUE", issue.getPk()).and().like("ZREFERENCE", referenceSelectArg);
			if (!ExerciseGroup.EXERCISE_GROUP_ANY.equals(exerciseGroup)) {
				where.and().eq("ZGROUP", exerciseGroup.getCode());
			}
			referenceSelectArg.setValue(reference);
			return firstObjectWithWarning(where.query());
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get exercise with exerciseGroup: " + exerciseGroup
					+ ", reference: " + reference + " for issue: " + issue, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * Gets the persisted Exercise entity with the given exerciseId or returns null if
	 * id is null or the object does not exist.
	 *
	 * @param id String with the id for the entity.
	 * @param issue ILPIssueDef
	 * @param exerciseGroup ExerciseGroup
	 * @return The Exercise entity with the given filter or null if the object does not exists.
	 * @throws PersistenceException 
	 */
	public ILPExercise fetchExerciseWithId_issue_exerciseGroup(String id, ILPIssueDef issue, ExerciseGroup exerciseGroup) throws PersistenceException {
		if (id == null) {
			return null;
		}
		try {
			// The group is always filtered here. ANY gets no special handling and is compared by
			// its code.
			return firstObjectWithWarning(persistenceManager.getExerciseDao().queryBuilder()
				.orderBy("ZORDER", true).where()
				.eq("ZISSUE", issue.getPk()).and().eq("ZGROUP", exerciseGroup.getCode()).and().eq("ZEXERCISEID", id).query());
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get exercise with exerciseGroup: " + exerciseGroup
					+ ", exerciseId: " + id + " for issue: " + issue, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * Gets the persisted Exercise entity with the given order or returns null if
	 * the object does not exist.
	 *
	 * @param order int with the order for the entity.
	 * @param exerciseGroup ExerciseGroup
	 * @param issue ILPIssueDef
	 * @return The Exercise entity with the given filter or null if the object does not exists.
	 * @throws PersistenceException 
	 */
	public ILPExercise fetchExerciseWithOrder_exerciseGroup_issue(int order, ExerciseGroup exerciseGroup, ILPIssueDef issue) throws PersistenceException {
		try {
			return firstObjectWithWarning(persistenceManager.getExerciseDao().queryBuilder()
				.orderBy("ZORDER", true).where()
				.eq("ZISSUE", issue.getPk()).and().eq("ZGROUP", exerciseGroup.getCode()).and().eq("ZORDER", order).query());
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get exercise with exerciseGroup: " + exerciseGroup
					+ ", order: " + order + " for issue: " + issue, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * Gets first persisted Exercise entity with the given title or returns null if
	 * no object exists.
	 *
	 * @param title String with the title for the entity.
	 * @param issue ILPIssueDef
	 * @param exerciseGroup ExerciseGroup
	 * @param exerciseType ExerciseType
	 * @return ILPExercise - First Exercise entity with the given filter or null if no object exists.
	 * @throws PersistenceException 
	 */
	public ILPExercise fetchExerciseWithTitle_issue_exerciseGroup_exerciseType(String title, ILPIssueDef issue,
			ExerciseGroup exerciseGroup, ExerciseType exerciseType) throws PersistenceException {
		try {
			// The title is bound as a SelectArg parameter, and its value must be set before
			// query() runs.
			SelectArg titleSelectArg = new SelectArg();
			Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder().orderBy("ZORDER", true)
				.where().eq("ZISSUE", issue.getPk()).and().eq("ZGROUP", exerciseGroup.getCode()).and().eq("ZTITLE", titleSelectArg);
			if ((exerciseType != null) && (exerciseType != ExerciseType.EXERCISE_TYPE_UNDEFINED)) {
				where.and().eq("ZTYPE", exerciseType.getCode());
			}
			titleSelectArg.setValue(title);
			return firstObjectWithWarning(where.query());
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get exercise with exerciseGroup: " + exerciseGroup
					+ ", exerciseType: " + exerciseType + ", exerciseTitle: " + title + " for issue: " + issue, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}
	}

	/**
	 * Gets persisted Exercise entities with a given topic reference or
	 * returns empty list if no exercise exists.
	 *
	 * @param reference String with the topic reference of the requested exercises
	 * @param issue ILPIssueDef
	 * @param exerciseGroup ExerciseGroup
	 * @return The list of Exercise entity with the given filter or empty list if no exercise exists.
	 * @throws PersistenceException 
	 */
	public List<ILPExercise> fetchExercisesWithTopicReference_issue_exerciseGroup(String reference, ILPIssueDef issue, ExerciseGroup exerciseGroup) throws PersistenceException {
		try {                  
			return persistenceManager.getExerciseDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issue.getPk())
					.and().eq("ZTOPICREFERENCE", reference).and().eq("ZGROUP", exerciseGroup.getCode()).query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get exercises with topicReference: " + reference
					+ ", exerciseGroup: " + exerciseGroup + " for issue: " + issue, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}  
	}

	/**
	 * Gets all persisted Exercise entity marked as selected.
	 *
	 * @param issue ILPIssueDef
	 * @param exerciseGroup ExerciseGroup
	 * @return The list of Exercise entity marked as selected or empty list if none exists.
	 * @throws PersistenceException 
	 */
	private List<ILPExercise> fetchAllSelectedExercisesFromIssue_exerciseGroup(ILPIssueDef issue, ExerciseGroup exerciseGroup) throws PersistenceException {
		try {                  
			return persistenceManager.getExerciseDao().queryBuilder().orderBy("ZORDER", true).where()
					.eq("ZISSUE", issue.getPk()).and().eq("ZSELECTED", true).and().eq("ZGROUP", exerciseGroup.getCode()).query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get selected exercises with exerciseGroup: " 
		+ exerciseGroup + " for issue: " + issue, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}  
	}

	/**
	 * Gets all persisted Exercise entity processed or empty list if none exists.
	 *
	 * @param issue ILPIssueDef
	 * @param exerciseGroup ExerciseGroup
	 * @return List of processed Exercise entity or empty list if none exists.
	 * @throws PersistenceException when exercises could not be accessed
	 */
	public List<ILPExercise> fetchAllProcessedExercisesFromIssue_exerciseGroup(ILPIssueDef issue, ExerciseGroup exerciseGroup) throws PersistenceException {
		try {                  
			// The sort field depends on the issue and the group, and it is converted from a field
			// name to a column name before ordering.
			String sortKey_ = ILPExercise.sortFieldForIssue_exerciseGroup(issue, exerciseGroup);
			sortKey_ = ILPExercise.sqlFieldForName(sortKey_);
			return persistenceManager.getExerciseDao().queryBuilder().orderBy(sortKey_, true).where().eq("ZISSUE", issue.getPk())
					.and().eq("ZPROCESSED", true).and().eq("ZGROUP", exerciseGroup.getCode()).query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get processed exercises with exerciseGroup: " 
		+ exerciseGroup + " for issue: " + issue, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		}  
	}

	/**
	 * Gets all persisted Exercise entity with a last access, most recent first, or empty list if none exists.
	 *
	 * @param issue ILPIssueDef
	 * @return The list of more recent Exercise entity or empty list if none exists
	 * @throws PersistenceException when last access exercises could not be fetched
	 */
	private List<ILPExercise> fetchAllLastAccessExercisesFromIssue(final ILPIssueDef issue) throws PersistenceException {
		try {                  
			// Passing false sorts descending, so the latest ZLASTACCESS comes first. Rows with a
			// NULL last access are excluded.
			return persistenceManager.getExerciseDao().queryBuilder().orderBy("ZLASTACCESS", false).where()
		.eq("ZISSUE", issue.getPk()).and().isNotNull("ZLASTACCESS").query();
		} catch (SQLException e) {
			String message = ExceptionFormatter.formatMultiLine("Could not get lastAccess exercises for issue: " + issue, e);
			logger.error(message, e);
			throw new PersistenceException(message, e);
		} 
	}
	
	// Queries ----------------------------------------------------------------
	// Exercises
	// ---------------------------------
			
	// Returns the exercises of the issue matching the given filters, most recently accessed first
	public List<ILPExercise> fetchAllExercisesFromIssue_classificationType_classificationName_exerciseType_exerciseGroup_exerciseSubGroup_dueDateAfter(ILPIssueDef issue, ILPClassification.ClassificationType classificationType, String filterword, ILPExercise.ExerciseType type, ILPExercise.ExerciseGroup group, ILPExercise.ExerciseSubGroup subGroup, DateTime dueDateLimit) throws PersistenceException
	{
		List<ILPExercise> results = new ArrayList<ILPExercise>();
		if(issue == null)
			return results;
	   
		try {
			// Counts the clauses pushed onto the Where. Every branch that adds a clause must also
			// increment this, or the final and() joins the wrong number of clauses.
			int nrOfArgs = 0;
			Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder().orderBy("ZLASTACCESS", false).where();
 	    	
			where.eq("ZISSUE", issue.getPk());
			nrOfArgs++;
 	    	
			if (group != null && group != ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY) {
				where.eq("ZGROUP", group.getCode());
				nrOfArgs++;
			}
 	    	
			if (type != null && type != ILPExercise.ExerciseType.EXERCISE_TYPE_UNDEFINED) {
				where.eq("ZTYPE", type.getCode());
				nrOfArgs++;
			}

			if (subGroup != null && subGroup != ILPExercise.ExerciseSubGroup.EXERCISE_SUBGROUP_ANY) {
				// Box 0 also matches exercises whose subgroup is the ANY code or null, so
				// exercises without a subgroup are treated as box 0. The three alternatives form
				// one OR clause.
				if (subGroup == ILPExercise.ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0) {
					where.or(where.eq("ZSUBGROUP", subGroup.getCode()), 
							where.eq("ZSUBGROUP", ILPExercise.ExerciseSubGroup.EXERCISE_SUBGROUP_ANY.getCode()),
							where.isNull("ZSUBGROUP"));
				}else{
					where.eq("ZSUBGROUP", subGroup.getCode());
				}
				nrOfArgs++;
			}
 	    	
			// Keeps exercises due before the limit and exercises with no due date.
			if (dueDateLimit != null) {
				where.or(where.lt("ZDUEDATE", dueDateLimit), where.isNull("ZDUEDATE"));
				nrOfArgs++;
			}
 			
			// restrict to exercises (or their topics) having a classification of the given type
			if (classificationType != null && classificationType != ILPClassification.ClassificationType.CLASSIFICATION_TYPE_NONE) {
				// The classification filter adds one clause: exercise PK in the
				// exercise-classification join, OR topic in the topic-classification join. The
				// same classification subquery feeds both joins.
				nrOfArgs++;
			
				QueryBuilder<ILPClassification, Integer> classificationQueryBuilder1 = getClassificationQueryBuilder(classificationType);
				classificationQueryBuilder1.selectColumns("Z_PK");
				QueryBuilder<ILPExercise_Classification, Integer> join1 = persistenceManager.getExerciseClassificationDao().queryBuilder();
				join1.selectColumns("Z_EXERCISES");
				join1.where().in("Z_CLASSIFICATIONS", classificationQueryBuilder1);
				
				QueryBuilder<ILPTopic_Classification, Integer> join2 = persistenceManager.getTopicClassificationDao().queryBuilder();
				join2.selectColumns("Z_13TOPICS");
				join2.where().in("Z_4CLASSIFICATIONS", classificationQueryBuilder1);
				
				where = where.or(where.in("Z_PK", join1), where.in("ZTOPIC", join2));
			}
			
			// restrict to exercises (or their topics) having a classification matching the filterword
			if ( StringHelper.isEmpty(filterword) == false ) {
				// The filterword clause has the same shape as the classification-type clause. When
				// both are set, both must hold.
				nrOfArgs++;

				QueryBuilder<ILPClassification, Integer> classificationQueryBuilder2 = getClassificationQueryBuilder(filterword);
				QueryBuilder<ILPExercise_Classification, Integer> join3 = persistenceManager.getExerciseClassificationDao().queryBuilder();
				join3.selectColumns("Z_EXERCISES");
				join3.where().in("Z_CLASSIFICATIONS", classificationQueryBuilder2);

				QueryBuilder<ILPTopic_Classification, Integer> join4 = persistenceManager.getTopicClassificationDao().queryBuilder();
				join4.selectColumns("Z_13TOPICS");
				join4.where().in("Z_4CLASSIFICATIONS", classificationQueryBuilder2);
				
				where = where.or(where.in("Z_PK", join3), where.in("ZTOPIC", join4));
			}

			where.and(nrOfArgs);

			// Where.and(nrOfArgs) joins the last nrOfArgs clauses with AND, so nrOfArgs must equal
			// the number of clauses added above. Each or(...) folds its parts into one clause and
			// counts once. With issue, group and due date set, nrOfArgs is 3 and the query is
			// ZISSUE AND ZGROUP AND (ZDUEDATE < limit OR ZDUEDATE IS NULL).
			results = where.query();
 	    		    	
		} catch(SQLException e) {
 	    	 
			String msg = ExceptionFormatter.formatMultiLine("Could not fetchExercises from issue: " + issue, e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		} 
  
		return results;
	}
	
	// Returns all exercises of the issues of the course with the corresponding filters
	public List<ILPExercise> fetchAllExercisesFromCourse_exerciseType_exerciseGroup_exerciseSubGroup_dueDateAfter_restrictTofavorites(ILPCourseDef course, ILPExercise.ExerciseType exerciseType, ILPExercise.ExerciseGroup exerciseGroup, ILPExercise.ExerciseSubGroup exerciseSubGroup, DateTime maxDueDate, boolean restrictToFavorites) throws PersistenceException
	{
		List<ILPExercise> results = new ArrayList<ILPExercise>();
	    
		if (course == null)
			return results;
	    
		try {

			Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder().orderBy("ZLASTACCESS", false).where();	
	 		
		// ---------------------------------------------------------
			// subquery to get the PKs of the issues of the course	
	 		
			QueryBuilder<ILPIssueDef, Integer> issueQueryBuilder = this.getIssueQueryBuilder(course);
			where.in("ZISSUE", issueQueryBuilder); // add issues to and-clause.
			// Starts at 1 for the ZISSUE IN clause, which is always added. The same rule applies:
			// where.and(nrOfArgs) must match the clause count.
			int nrOfArgs = 1; 
		    
			// add exerciseType if possible
			if ( exerciseType != ILPExercise.ExerciseType.EXERCISE_TYPE_UNDEFINED ) { 
				where.eq("ZTYPE", exerciseType.getCode());
				nrOfArgs++; 
			}
			
			// add exerciseGroup if possible
			if ( exerciseGroup != ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY ) {
				where.eq("ZGROUP", exerciseGroup.getCode());
				nrOfArgs++;
			}
			
			// add exerciseSubGroup
			if ( exerciseSubGroup != ILPExercise.ExerciseSubGroup.EXERCISE_SUBGROUP_ANY ) {
				where.eq("ZSUBGROUP", exerciseSubGroup.getCode());
				nrOfArgs++; 
			}
			
			// add maxDueDate
			if ( maxDueDate != null ) {
				where.or(where.lt("ZDUEDATE", maxDueDate), where.isNull("ZDUEDATE"));
				nrOfArgs++; 
			}
			
			// add restrictToFavorites - get the bookmarked topic PKs and make new subquery
			if ( restrictToFavorites ) {
				// Subquery returning only Z_PK of bookmarked topics, so it can serve as the right
				// side of ZTOPIC IN.
				QueryBuilder<ILPTopic, Integer> topicQueryBuilder = persistenceManager.getTopicDao().queryBuilder();			    
				topicQueryBuilder.selectColumns("Z_PK").where().eq("ZBOOKMARKED", true);
	 
				where.in("ZTOPIC", topicQueryBuilder);
				nrOfArgs++;
			}
	
			where.and(nrOfArgs);

			results = where.query();
		} catch (SQLException e) {
	    	
			String msg = ExceptionFormatter.formatMultiLine("Could not fetchExercises from course: " + course, e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}		
		return results;
	}

	// Returns the exercises of the filter's specified issue
	public List<ILPExercise> fetchAllExercises_exerciseSettingsFilter(
			ILPExerciseSettingsFilter settingsFilter) {
		// Delegates with the filter's single issue. A null issue is passed on as is.
		return fetchAllExercisesFromIssue_exerciseSettingsFilter(settingsFilter.getSpecifiedIssue(), settingsFilter);
	}
	
	// Returns the exercises of all specified issues of the filter, or of no issue if none is specified
	public List<ILPExercise> fetchAllExercises_exerciseSettingsFilter_issueDefList(
			ILPExerciseSettingsFilter settingsFilter) {
		List<ILPExercise> exercises = new ArrayList<ILPExercise>();
		
		List<ILPIssueDef> issues = settingsFilter.getSpecifiedIssues();
		// With no issues specified, the query runs once with a null issue. Otherwise results are
		// concatenated per issue in list order. An exercise is added once per issue it is fetched
		// for.
		if (CollectionUtils.isEmpty(issues)) {
			exercises.addAll(fetchAllExercisesFromIssue_exerciseSettingsFilter(null, settingsFilter));
		} else {
			// put all issues
			for (ILPIssueDef issue : issues) {
				exercises.addAll(fetchAllExercisesFromIssue_exerciseSettingsFilter(issue, settingsFilter));
			}
		}
		
		return exercises;
	}
	
	public List<ILPExercise> fetchAllExercisesFromIssue_exerciseSettingsFilter(ILPIssueDef issue, ILPExerciseSettingsFilter settingsFilter) {
		
		Float ratingGT=null, ratingLT=null;
		String sortBy = "order";

		// manage rating
		if ( settingsFilter.getExerciseRating() != ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_ALL ) {
			// create ratingGT, ratingLT according with the Enum - otherwise all are null
				if ( settingsFilter.getExerciseRating() == ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_WRONG ) {
					ratingLT = 0.45f;
					ratingGT = null;
				}else if (settingsFilter.getExerciseRating() == ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_ALMOST){
					ratingLT = 0.95f;
					ratingGT = 0.45f;
				}else if (settingsFilter.getExerciseRating() == ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_CORRECT){
					ratingLT = null;
					ratingGT = 0.95f;
				}
		}
			
		// The sort field comes from the course's product property "exerciseSortField", defaulting
		// to "order". Without an issue, "order" is used.
		if (issue != null) {
		 // get eProduct from Course:
			 sortBy = issue.getCourse().getEProduct().propertyStringWithName_defaultValue("exerciseSortField", "order");
		}
		// Trimmed because the value comes from a property string.
		sortBy = sortBy.trim();
	 		
		try {
			// The course argument is null, so the query is scoped by the issue and the filter's
			// allowed courses.
			return ILPCourseManager.instance().prepareFetchedResultsControllerWithExercisesOfIssue_orCourse_exerciseGroup_sortBy_difficulty_filterExclusive_classifications_processed_ratingGTE_ratingLTE (issue, null, settingsFilter.getExerciseGroup(), sortBy, settingsFilter.getExerciseDifficulty(), settingsFilter.getSelectedClassifications(), settingsFilter.isShowExericseProcessed(), ratingGT, ratingLT, settingsFilter.isBookmarkedSelected(), settingsFilter.getAllowedCourses());
		} catch(Exception e) {
			logger.error("Could not get query exercises for issue: " + issue, e);
			return new ArrayList<ILPExercise>();
		}	 			
	} 	 		
 		

 		
	// Returns the selected exercise of given exerciseGroup, or the first one, or the first one of the first group with exercises.
	// If exerciseGroup is null, then EXERCISE_GROUP_COMPREHENSION will be used.
	// Returns null if no exercise exists.
	public ILPExercise fetchSelectedOrFirstExerciseFromIssue_exerciseGroup(ILPIssueDef issue, ILPExercise.ExerciseGroup exerciseGroup) throws PersistenceException
	{
		// Lookup order: the selected exercise of the group, then the first exercise of the group,
		// then the first exercise of the first group that has exercises. It returns null for a
		// null issue or when none exist.
		if( issue == null )
			return null;
		
		if( exerciseGroup == null ) {
			exerciseGroup = ILPExercise.ExerciseGroup.EXERCISE_GROUP_COMPREHENSION;
		}
			
		try {
			// Sort exercises by the sort field for exercises of the given group.
			String sortField = ILPExercise.sortFieldForIssue_exerciseGroup(issue, exerciseGroup);
			// The SQL sort field is derived once for the requested group. The fallback group below
			// reuses it.
			String sqlSortField = ILPExercise.sqlFieldForName(sortField);
			ILPExercise exercise;
			
			exercise = fetchSelectedExerciseFromIssue_exerciseGroup(issue, exerciseGroup, sqlSortField);
			if (exercise != null)
			{
				return exercise;
			}
			
			// selected exercise does not exist, so return the first exercise of the EXERCISE_CATEGORY for the group if there is one,
			// otherwise first exercise from the group
			exercise = fetchFirstExerciseFromIssue_exerciseGroup(issue, exerciseGroup, sqlSortField);
			if (exercise != null)
			{
				return exercise;
			}		
			
			// finally: the issue has no exercises for the given group, so try to find the group with exercises
			List<ILPExercise.ExerciseGroup> availableExerciseGroup = this.fetchExerciseGroupsOfIssue(issue);
			
			if (availableExerciseGroup != null && availableExerciseGroup.size()>0) {
				exerciseGroup = availableExerciseGroup.get(0);
			}
	
			// If no group has exercises, this queries the original group again and returns null.
			return fetchFirstExerciseFromIssue_exerciseGroup(issue, exerciseGroup, sqlSortField);
			
		} catch(Exception e) {
			
			String msg = ExceptionFormatter.formatMultiLine("Could not get selected exercise with exerciseGroup: " + exerciseGroup + " for issue: " + issue, e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
			
		}		
	}
     
	/**
	 * Among exercises flagged ZSELECTED in the group, returns the first in sort order, or null.
	 */
	private ILPExercise fetchSelectedExerciseFromIssue_exerciseGroup(ILPIssueDef issue, ILPExercise.ExerciseGroup exerciseGroup, String sqlSortField) throws SQLException
	{
		List<ILPExercise> exercises = 
				persistenceManager.getExerciseDao().queryBuilder()
						.orderBy(sqlSortField, true)
						.where()
							.eq("ZISSUE", issue.getPk())
						.and()
							.eq("ZGROUP", exerciseGroup.getCode())
						.and()
							.eq("ZSELECTED", true)
						.query();
	    
		ILPExercise exercise = firstObject(exercises);
		return exercise;
	}
	
	/**
	 * Returns the first exercise of the group, or null if the group is empty.
	 */
	private ILPExercise fetchFirstExerciseFromIssue_exerciseGroup(ILPIssueDef issue, ILPExercise.ExerciseGroup exerciseGroup, String sqlSortField) throws SQLException, PersistenceException {

		// step 1: if the issue shows sections, return the first exercise of the first exercise category
		boolean showSections = issue.propertyBooleanWithName_defaultValue("tocExercisesShowSections", false);
		// When the issue shows sections, the first exercise of the first exercise-category
		// classification wins. It is ordered by ZORDER, not by sqlSortField.
		if( showSections ) {
				
			List<ILPClassification> classifications = instance().fetchClassificationsOnExercisesOfType_issue_exerciseGroup(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_EXERCISE_CATEGORY, issue, exerciseGroup);
			
			ILPExercise exercise = null;
			if( classifications != null && !classifications.isEmpty() ) 
			{
				// use first one from exercise category classifications       			
				List<ILPExercise> exercises = classifications.get(0).getRelatedExercises("ZORDER", exerciseGroup, issue);
				if (exercises != null && !exercises.isEmpty()) {
					exercise = exercises.get(0);
				}
				
			}
			
			// Falls through to the plain sort-order query when no category or no categorized
			// exercise exists.
			if( exercise != null )
				return exercise;
		}

		// fetch the first exercise in sort order
		List<ILPExercise> exercises = 
				persistenceManager.getExerciseDao().queryBuilder()
					 .orderBy(sqlSortField, true)
					 .where().eq("ZISSUE", issue.getPk())
					 .and().eq("ZGROUP", exerciseGroup.getCode())
					 .query();
		
		ILPExercise exercise = firstObject(exercises);
		return exercise;		
	}

	// fetch ALL Exercises (ordered) of this Issuedef
	public List<ILPExercise> fetchExercisesFromIssue(ILPIssueDef issue) throws PersistenceException {
		List<ILPExercise> results = new ArrayList<ILPExercise>();
		if(issue == null)
			return results;

		try {

			List<ILPExercise> exercises = 
					persistenceManager.getExerciseDao().queryBuilder()
					.orderBy("ZORDER", true)
					.where().eq("ZISSUE", issue.getPk())
					.query();

			return exercises;

		} catch (Exception e) {

			String msg = ExceptionFormatter.formatMultiLine("Could not get exercises for issue: " + issue, e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	    
	}
	
	// fetch ALL Exercises (ordered) of this Issuedef and ExerciseGroup
	public List<ILPExercise> fetchAllExercisesFromIssueAndExerciseGroup(ILPIssueDef issue, ILPExercise.ExerciseGroup exerciseGroup) throws PersistenceException {
		
		List<ILPExercise> results = new ArrayList<ILPExercise>();
		if(issue == null)
			return results;
 
		try {
	    	
			Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder()
					.orderBy("ZORDER", true)
					.where();
			where.eq("ZISSUE", issue.getPk())
					.and().eq("ZGROUP", exerciseGroup.getCode()).query();
	    			
	    	
			results = where.query();
			  
		} catch(Exception e) {
	    	
			String msg = ExceptionFormatter.formatMultiLine("Could not get exercises for issue: " + issue, e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	    
		return results;
	}
	// Returns ordered exercises of this issue with exerciseGroup.
	public List<ILPExercise> fetchExercisesFromIssue_exerciseGroup(ILPIssueDef issue, ILPExercise.ExerciseGroup exerciseGroup) throws PersistenceException {
		
		// Returns null, not an empty list, for a null issue.
		if(issue == null)
			return null;

		// A null group means the comprehension group, as in
		// fetchSelectedOrFirstExerciseFromIssue_exerciseGroup.
		if( exerciseGroup == null )
			exerciseGroup = ILPExercise.ExerciseGroup.EXERCISE_GROUP_COMPREHENSION;
 
		try {
	    
			// Sort exercises by the sort field for exercises of the given group.
			String sortField = ILPExercise.sortFieldForIssue_exerciseGroup(issue, exerciseGroup);
			String sqlSortField = ILPExercise.sqlFieldForName(sortField);
	    	  	
			return persistenceManager.getExerciseDao().queryBuilder()
												.orderBy(sqlSortField, true)
												.where()
													.eq("ZISSUE", issue.getPk())
												.and()
													.eq("ZGROUP", exerciseGroup.getCode())
												.query();
	    	
			  
		} catch(Exception e) {
	    	
			String msg = ExceptionFormatter.formatMultiLine("Could not get exercises with exerciseGroup: " + exerciseGroup + " for issue: " + issue, e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	    	
	}
	

	/**
	 * Returns exercise PKs of the issue. An empty group list takes all exercises of the issue.
	 * Otherwise the exercises of each listed group are fetched and concatenated. aIssue and
	 * aExerciseGroups must not be null.
	 */
	public List<Integer> fetchExercisePksFromIssue_exerciseTypes_exerciseGroups_exerciseSubGroups(ILPIssueDef aIssue,
			List<ILPExercise.ExerciseType> aExerciseTypes, List<ILPExercise.ExerciseGroup> aExerciseGroups,
			List<ILPExercise.ExerciseSubGroup> aSubGroups) throws PersistenceException {
		
		List<ILPExercise> exercises = new ArrayList<ILPExercise>();	
		
		if (aExerciseGroups.isEmpty()) {
			exercises.addAll(aIssue.getExercises());
		} else {
			for (ILPExercise.ExerciseGroup exerciseGroup: aExerciseGroups) {
				exercises.addAll(fetchExercisesFromIssue_exerciseGroup(aIssue, exerciseGroup));
			}
		}
		
		List<Integer> pkList = new ArrayList<Integer>();
		for (ILPExercise exercise: exercises) {
			// A null or empty type list means no restriction. When types are given, an exercise
			// with a null type is skipped.
			if (!((aExerciseTypes==null || aExerciseTypes.isEmpty()) || 
				(exercise.getExerciseType() != null && 
				aExerciseTypes.contains(exercise.getExerciseType())))) {
				continue;
			}
			
			// Same rule for subgroups: null or empty accepts all, and a null subgroup fails a
			// non-empty list.
			if (!((aSubGroups==null || aSubGroups.isEmpty()) || 
					(exercise.getSubGroup() != null && 
				 aSubGroups.contains(exercise.getSubGroup())))) {
					continue;
				}
				
			pkList.add(exercise.getPk());
		}
		return pkList;
	}	
	
	 // Returns the exercises with the given pks, skipping those that cannot be fetched.
	 public List<ILPExercise> fetchExercisesWithPks(List<Integer> pks) 
		{
			List<ILPExercise> exercises = new ArrayList<ILPExercise>();
			Iterator<Integer> iterator = pks.iterator();
	        
			do 
			{
				if(!iterator.hasNext())
					break;
				int pk = iterator.next().intValue();
				ILPExercise ex;
	            
				try 
				{
					ex = fetchExerciseWithPk(pk);
				}catch(PersistenceException e) {
					continue;
				}
				exercises.add(ex);	            
	            
			}while(true);
			return exercises;
		}
	
	// Returns ordered children exercises of given exercise.
	public List<ILPExercise> fetchChildExercisesOfExercise(ILPExercise parentExercise) throws PersistenceException
	{
	 
		try {
			// Sort child exercises by exerciseGroup sort field if there is one. Otherwise by order.
			String sortField = ILPExercise.sortFieldForIssue_exerciseGroup(parentExercise.getIssue(), parentExercise.getExerciseGroup());
			// Falls back to ZORDER when the group has no sort field.
			String sqlSortField = (sortField != null) ? ILPExercise.sqlFieldForName(sortField) : "ZORDER";

			// Children are limited to the parent's issue and group as well as ZPARENT.
			List<ILPExercise> exercises = 
					persistenceManager.getExerciseDao().queryBuilder()
						.orderBy(sqlSortField, true)
						.where()
							.eq("ZISSUE", parentExercise.getIssue().getPk())
						.and()
							.eq("ZGROUP", parentExercise.getExerciseGroup().getCode())
						.and()
							.eq("ZPARENT", parentExercise.getPk())
						.query();
			
			return exercises;
			
		} catch(SQLException e) {
	    	
			String msg = ExceptionFormatter.formatMultiLine("Could not get child exercises from: " + parentExercise, e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		} 
	}
	
	// Resource
	// ---------------------------------
	
	// Fetch all resources related to exercise, if no resourceRefs are given, or those which have the one of resourceRefs
	public List<ILPResource> fetchReferencedResourcesOfExercise(ILPExercise exercise, ILPResource.ResourceReference[] resourceRefs) 
			throws PersistenceException
	{
		try {
			List<ILPResource> resources = persistenceManager.lookupReferencedResourcesForExercise(exercise);
			
			List<ILPResource> result = new ArrayList<ILPResource>();
			// A null resourceRefs returns all referenced resources. An empty array returns none.
			if(resourceRefs != null) 
			{
				Iterator<ILPResource> iterator = resources.iterator();
				do 
				{
					if(!iterator.hasNext())
						break;
					ILPResource res = iterator.next();
					ILPResource.ResourceReference refs[] = resourceRefs;
					int i = 0;
					int len = refs.length;
					do 
					{
						// Stops at the first matching reference, so each resource is added at most
						// once and resource order is kept.
						if(i >= len)
							break;
						ILPResource.ResourceReference ref = refs[i];
						if(ref.equals(res.getResourceReference())) 
						{
							result.add(res);
							break;
						}
						i++;
					} while(true);
				} while(true);
				resources = result;
			} 

			return resources;
		
		} catch(SQLException e) { 
	    	
			String msg = ExceptionFormatter.formatMultiLine("Could not get referenced resources of exercise: " + exercise, e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	
	}
	
	// Returns a QueryBuilder for the pks of Exercises of the given issue and in the given exerciseGroup.
	// Leave exerciseGroup null for all.
	private QueryBuilder<ILPExercise, Integer> getExerciseQueryBuilder(ILPIssueDef issue, ILPExercise.ExerciseGroup exerciseGroup) throws PersistenceException
	{		
		QueryBuilder<ILPExercise, Integer> queryBuilder = persistenceManager.getExerciseDao().queryBuilder();	
		// Selects only Z_PK so the builder can serve as an IN subquery.
		queryBuilder.selectColumns("Z_PK");
		try 
		{
			Where<ILPExercise, Integer> where = queryBuilder.orderBy("ZEXERCISEID", true).where();
			where.eq("ZISSUE", issue.getPk());
			
			// A null group or ANY means all groups of the issue.
			if (exerciseGroup != null && !exerciseGroup.equals(ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY))
				where.and().eq("ZGROUP", exerciseGroup.getCode());

		} 
		catch (SQLException e) 
		{
			throw new PersistenceException("Could not query exercise", e);
		}
					
		return queryBuilder;
	}
	
	// Returns the number of exercises of all issues in the course.
	public long countExercisesOfCourse(ILPCourseDef course)
	{				
		if( course == null )
			return 0;			
	

		try 
		{
			QueryBuilder<ILPIssueDef, Integer> queryBuilder = getIssueQueryBuilder(course);
			// The issue query runs first, and its result list is passed to in().
			return persistenceManager.getExerciseDao().countOf(persistenceManager.getExerciseDao().queryBuilder().setCountOf(true).where()
					.in("ZISSUE", queryBuilder.query())
					.prepare());
		} 
		catch (Exception e) 
		{	
			String msg = ExceptionFormatter.formatMultiLine("Could not count exercises of course: " + course.getCourseId(), e);
			logger.error(msg, e);
		}
		
		return 0;
	}
	
	// Returns the number of exercises of that issue with exerciseGroup.
	// Leave exerciseGroup null to count all exercises of that issue.
	public long countExercisesOfIssue_exerciseGroup(ILPIssueDef issue, ILPExercise.ExerciseGroup exerciseGroup) throws PersistenceException
	{				
		if(issue == null)
			return 0;			

		try 
		{
			Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder().setCountOf(true).where().eq("ZISSUE", issue.getPk());
			// A null group or ANY counts all exercises of the issue.
			if (exerciseGroup != null && !exerciseGroup.equals(ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY))
				where.and().eq("ZGROUP", exerciseGroup.getCode());
			
			return persistenceManager.getExerciseDao().countOf(where.prepare());	
			
		} 
		catch (SQLException e) 
		{
			String msg = ExceptionFormatter.formatMultiLine("Could not count exercises with group: " + exerciseGroup + " of issue: " + issue.getIssueId(), e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}
	
	// Returns the number of processed exercises of that issue with exerciseGroup.
	public long countProcessedExercisesOfIssue_exerciseGroup(ILPIssueDef issue, ILPExercise.ExerciseGroup exerciseGroup)throws PersistenceException
	{				
		// A null group returns 0 here, whereas countExercisesOfIssue_exerciseGroup counts all
		// groups for null.
		if( issue == null || exerciseGroup == null )
			return 0;
			
		try 
		{
			return
			persistenceManager.getExerciseDao().countOf(persistenceManager.getExerciseDao().queryBuilder().setCountOf(true).where()
					.eq("ZISSUE", issue.getPk())
					.and()
					.eq("ZGROUP", exerciseGroup.getCode())
					.and()
					.eq("ZPROCESSED", true)
					.prepare());
		}
		catch (SQLException e) 
		{
			String msg = ExceptionFormatter.formatMultiLine("Could not count processed topics of issue: " + issue.getIssueId(), e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	 
	}

	// Returns the number of accessed exercises of that issue.
	public long countAccessedExercisesOfIssue(ILPIssueDef issue) throws PersistenceException
	{				
		if( issue == null )
			return 0;			

		try 
		{
			// An exercise counts as accessed when ZLASTACCESS is set.
			return persistenceManager.getExerciseDao().countOf(persistenceManager.getExerciseDao().queryBuilder().setCountOf(true).where()
					.eq("ZISSUE", issue.getPk())
					.and()
					.isNotNull("ZLASTACCESS")
					.prepare());
		} 
		catch (SQLException e) 
		{
			String msg = ExceptionFormatter.formatMultiLine("Could not count accessed exercises of issue: " + issue.getIssueId(), e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}
	
	// Returns the number of accessed exercises of that course.
	public long countAccessedExercisesOfCourse(ILPCourseDef course) throws PersistenceException
	{				
		if( course == null )
			return 0;			

		try 
		{
			// Same accessed rule as for an issue, applied across all issues of the course.
			QueryBuilder<ILPIssueDef, Integer> queryBuilder = getIssueQueryBuilder(course);
			return persistenceManager.getExerciseDao().countOf(persistenceManager.getExerciseDao().queryBuilder().setCountOf(true).where()
					.isNotNull("ZLASTACCESS")
					.and ()
					.in("ZISSUE", queryBuilder.query())
					.prepare());      
		} 
		catch (SQLException e) 
		{
			String msg = ExceptionFormatter.formatMultiLine("Could not count accessed exercises of course: " + course.getCourseId(), e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

	/**
	 * Deletes answers first, then questions and classifications, then the exercises. Questions and
	 * classifications are matched through a subquery on this issue's exercises, so they must go
	 * before the exercise rows or that subquery finds nothing and they stay behind. Any failure is
	 * only logged, so a partial delete is possible. The returned count covers exercise rows only.
	 */
	private long deleteRecursivelyAllExercisesOfIssue(final ILPIssueDef issue) {

		// Answers hang off questions, so they are removed before any question row is deleted.
		deleteAllAnswersOfIssue_answerType_exerciseGroup(
				issue, AnswerType.ANSWER_TYPE_ANY, ExerciseGroup.EXERCISE_GROUP_ANY);

		long deleteCount = 0;
		try {
			QueryBuilder<ILPExercise, Integer> queryBuilder =
					getExerciseQueryBuilder(issue, null);

			DeleteBuilder<ILPQuestion, Integer> deleteQuestionBuilder = 
				persistenceManager.getQuestionDao().deleteBuilder();
			deleteQuestionBuilder.where().
				in("ZEXERCISE", queryBuilder).prepare();
			deleteQuestionBuilder.delete();

			DeleteBuilder<ILPExercise_Classification, Integer> deleteClassificationBuilder = 
				persistenceManager.getExerciseClassificationDao().deleteBuilder();
			deleteClassificationBuilder.where().
				in("Z_EXERCISES", queryBuilder).prepare();
			deleteClassificationBuilder.delete();

			DeleteBuilder<ILPExercise, Integer> deleteBuilder = 
				persistenceManager.getExerciseDao().deleteBuilder();
			deleteBuilder.where().
				eq("ZISSUE", issue.getPk()).prepare();
			// Stays 0 if an earlier step threw, since the exception skips this assignment.
			deleteCount = deleteBuilder.delete();

		} catch (Exception e) {
			logger.warn("Could not delete all exercises of issue: " + issue, e);
		}
		return deleteCount;
	}

	/**
	 * Returns distinct group codes of the issue in ascending code order, and an empty list for a
	 * null issue.
	 */
	public List<ExerciseGroup> fetchExerciseGroupsOfIssue(
			final ILPIssueDef issue) 
			throws PersistenceException {
		List<ILPExercise.ExerciseGroup> result = 
				new ArrayList<ILPExercise.ExerciseGroup>();
		try {
			if (issue == null) {
				return new ArrayList<ILPExercise.ExerciseGroup>();
			}

			// Locale.ENGLISH keeps the key formatted with plain ASCII digits whatever the default
			// locale is.
			String sql = String.format(Locale.ENGLISH, 
					"SELECT DISTINCT %s FROM %s WHERE %s = %s ORDER BY %s",
					"ZGROUP", "ZILPEXERCISE",
					"ZISSUE" ,issue.getPk(),
					"ZGROUP");

			for(String[] row : persistenceManager.getExerciseDao().queryRaw(sql)) {
				String group = row[0];
				// Rows with a NULL or blank group are skipped instead of being parsed.
				if (StringUtils.isNotBlank(group))
					result.add(ILPExercise.ExerciseGroup.get(Integer.parseInt(group)));
			}
		} catch (SQLException e) {
			String txt = "Could not select distinct exerciseGroups from issue: " + 
					issue.getIssueId();
			txt = ExceptionFormatter.formatMultiLine(txt, e);
			logger.error(txt, e);
			throw new PersistenceException(txt, e);
		}
		return result;
	}

	/**
	 * Same as the issue variant, but across every issue of the course via the issue's course key.
	 */
	public List<ExerciseGroup> fetchExerciseGroupsOfCourse(
			final ILPCourseDef course) 
			throws PersistenceException {
		List<ILPExercise.ExerciseGroup> result =
				new ArrayList<ILPExercise.ExerciseGroup>();
		try {
			String sql = String.format(Locale.ENGLISH, 
					"SELECT DISTINCT %s FROM %s AS ex JOIN %s AS iss ON iss.%s = ex.%s WHERE iss.%s = %s" +
					" ORDER BY %s", 
					"ZGROUP", "ZILPEXERCISE", 
					"ZILPISSUEDEF", "Z_PK", "ZISSUE",
					"ZCOURSE", course.getPk(), "ZGROUP");

			for(String[] row : persistenceManager.getExerciseDao().queryRaw(sql)) {
				String group = row[0];
				if (StringUtils.isNotBlank(group))
					result.add(ILPExercise.ExerciseGroup.get(Integer.parseInt(group)));
			}
		} catch (SQLException e) {
			String txt = "Could not select distinct exerciseGroups from course: " + 
					course.getCourseId() + " ref: " + course.getReference();
			txt = ExceptionFormatter.formatMultiLine(txt, e);
			logger.error(txt, e);
			throw new PersistenceException(txt, e);
		}
		return result;
	}

	/**
	 * Returns null when both arguments are null. When both are given, only the issue is queried.
	 */
	public String[] fetchExerciseTagsOfIssue_orCourse(
			final ILPIssueDef issue, 
			final ILPCourseDef course) 
			throws PersistenceException {
		if (issue == null && course == null) 
			return null;

		List<String> result = new ArrayList<String>();
		try {
			String sql = null;
			if (issue != null) {
				sql = String.format(Locale.ENGLISH, "SELECT DISTINCT %s FROM %s where %s = %s ORDER BY %s",
						"ZTAG", "ZILPEXERCISE",
						"ZISSUE", issue.getPk(),
						"ZTAG");
			} else if (course != null) {
				sql = String.format(Locale.ENGLISH, 
						"SELECT DISTINCT %s.%s " +
						"FROM %s INNER JOIN %s ON %s.%s = %s.%s " +
						"INNER JOIN %s ON %s.%s = %s.%s " +
						"where %s.%s = %s " +
						"ORDER BY %s.%s",
						"ZILPEXERCISE", "ZTAG",
						"ZILPEXERCISE", "ZILPISSUEDEF", "ZILPEXERCISE", "ZISSUE", "ZILPISSUEDEF", "Z_PK",
						"ZILPCOURSEDEF", "ZILPISSUEDEF", "ZCOURSE", "ZILPCOURSEDEF", "Z_PK",  
						"ZILPCOURSEDEF", "Z_PK", course.getPk(),
						"ZILPEXERCISE", "ZTAG");
			} else {
				throw new PersistenceException("Either course or issue must be set to query exercises");
			}
			for (String[] row : persistenceManager.getExerciseDao().queryRaw(sql)) {
				String tag = row[0];
				// A NULL tag column is skipped, so the array may be shorter than the number of
				// distinct rows.
				if (tag != null) 
					result.add(tag);
			}
		} catch (SQLException e) {
			String txt = "Could not select distinct exerciseGroups from: " +
					(issue != null ? issue : course);
			txt = ExceptionFormatter.formatMultiLine(txt, e);
			logger.error(txt, e);
			throw new PersistenceException(txt, e);
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Sorts the exercises of all given issues by due date and returns the due date at position
	 * numberOfPastExercises. For example, 3 gives OFFSET 2, the third-earliest due date. Returns
	 * null when the list is empty or no row is at that position.
	 */
	public DateTime fetchExerciseDueDateWhenNextExercisesReady_ofIssues(
			final int numberOfPastExercises, final List<ILPIssueDef> issues) 
					throws PersistenceException {
		if (issues.isEmpty())
			return null;

		DateTime result = null;
		int offset = numberOfPastExercises - 1;

		StringBuilder whereBuilder = new StringBuilder(80);
		for (ILPIssueDef next : issues) {
			// Builds "iss.Z_PK = a OR iss.Z_PK = b ", with OR appended after every issue but the
			// last.
			whereBuilder.append(String.format(Locale.ENGLISH, "iss.%s = %d ", "Z_PK", next.getPk()));
			if (issues.lastIndexOf(next) < issues.size() - 1)
				whereBuilder.append("OR ");
		}

		String sql = String.format(Locale.ENGLISH,
				"SELECT exe.%s "+
				"FROM %s AS exe JOIN %s AS iss ON iss.%s = exe.%s " + 
				"WHERE %s " +
				"ORDER BY exe.%s LIMIT 1 OFFSET %d",
				"Z_PK", 
				"ZILPEXERCISE",
				"ZILPISSUEDEF", "Z_PK", "ZISSUE", 
				whereBuilder, 
				"ZDUEDATE", offset);
		try {
			// LIMIT 1 means this loop runs at most once.
			for (String[] row : persistenceManager.getExerciseDao().queryRaw(sql)) {
				String pk = row[0];
				if (pk != null) {
					// A key that cannot be parsed becomes 0.
					int pkInt = ConverterUtil.convertToInteger_defaultValue(pk,0);
					ILPExercise exe = instance().fetchExerciseWithPk(pkInt);
					result = exe.getDueDate();
				}
			}
		} catch (SQLException e) {
			String txt = "Could not fetch due date of exercises from given issues.";
			txt = ExceptionFormatter.formatMultiLine(txt, e);
			logger.error(txt, e);
			throw new PersistenceException(txt, e);
		}
		return result;
	}

	public void markExerciseAsAccessed(
			final ILPExercise exercise) throws PersistenceException {
		exercise.setLastAccess(new DateTime());
		try {
			persistenceManager.getExerciseDao().update(exercise);
		} catch (SQLException e) {
			throw new PersistenceException("Could not update exercise", e);
		}
	}

	/**
	 * Clears the flag on every selected exercise of the issue within the given group. Each
	 * exercise is written separately.
	 */
	public void markAllExercisesAsUnselected(
			final ILPIssueDef issue, 
			final ExerciseGroup exerciseGroup) throws PersistenceException {
		try {
			List<ILPExercise> exercises = 
				fetchAllSelectedExercisesFromIssue_exerciseGroup(issue, exerciseGroup);

			for (ILPExercise exe : exercises) {
				exe.setSelected(false);
				persistenceManager.getExerciseDao().update(exe);
			}
		} catch (SQLException e) {
			throw new PersistenceException("Could not mark all exercises as unselected", e);
		}
	}

	/**
	 * Unselects the others first, so after this at most one exercise per issue and group is stored
	 * as selected, and the last write for this one sets it to true.
	 */
	public void markAsSelectedExercise(
			final ILPExercise exercise) throws PersistenceException {
		try {
			markAllExercisesAsUnselected(exercise.getIssue(), exercise.getExerciseGroup());
			exercise.setSelected(true);
			persistenceManager.getExerciseDao().update(exercise);
		} catch (SQLException e) {
			throw new PersistenceException("Could not update exercise", e);
		}
	}

	public void markExercise_processed(
			final ILPExercise exercise,
			final boolean isProcessed) throws PersistenceException {
		exercise.setProcessed(isProcessed);
		// The date is stamped whether the exercise is being marked processed or unprocessed.
		exercise.setProcessedDate(DateTime.now());
		try {
			persistenceManager.getExerciseDao().update(exercise);
		} catch (SQLException e) {
			throw new PersistenceException("Could not update exercise", e);
		}
	}

	/**
	 * Returns a fraction from 0 to 1, not a percentage. For example, 3 processed of 12 gives 0.25.
	 */
	public float percentProcessedExercisesOfIssue_exerciseGroup(
			final ILPIssueDef issue, 
			final ExerciseGroup exerciseGroup) throws PersistenceException {
		float allExercisesCount = countExercisesOfIssue_exerciseGroup(issue, exerciseGroup);
		float processedExercisesCount = countProcessedExercisesOfIssue_exerciseGroup(issue, exerciseGroup); 
		// With no exercises it returns 0 instead of dividing by zero, which for floats would give
		// NaN.
		if (allExercisesCount > 0)
			return processedExercisesCount/allExercisesCount;
		else
			return 0;
	}

	// Queries on Questions

	public ILPQuestion fetchQuestionFromPk(int questionPk) throws PersistenceException {
		ILPQuestion result = null;
		try {
			List<ILPQuestion> questions =
					persistenceManager.getQuestionDao().queryBuilder().where().
					eq("Z_PK", questionPk).query();

			result = firstObjectWithWarning(questions);
		} catch (SQLException e) {
			String txt = "Could not get question with pk: " + 
					questionPk + ", reason: ";
			txt = ExceptionFormatter.formatMultiLine(txt, e);
			logger.error(txt, e);
			throw new PersistenceException(txt, e);
		}
		return result;
	}

	public ILPQuestion fetchQuestionWithReference_exercise(
			final String reference,
			final ILPExercise exercise) throws PersistenceException {
		ILPQuestion result = null;
		try {
			QueryBuilder<ILPQuestion, Integer> builder = 
					persistenceManager.getQuestionDao().queryBuilder();
			List<ILPQuestion> questions = builder.
					where().eq("ZEXERCISE", exercise.getPk()).
					and().eq("ZREFERENCE", reference).query();

			result = firstObjectWithWarning(questions);
		} catch (SQLException e) {
			String txt = "Could not get question with reference: " + 
					reference + " for exercise: " + exercise;
			txt = ExceptionFormatter.formatMultiLine(txt, e);
			logger.error(txt, e);
			throw new PersistenceException(txt, e);
		}
		return result;
	}

	public ILPQuestion fetchQuestionWithLikewiseReference_exercise(
			final String reference,
			final ILPExercise exercise) throws PersistenceException {
		ILPQuestion result = null;

		// The normalized reference is used as a LIKE pattern, so any wildcard characters in it
		// match patterns, not literal text.
		String normalizedReference = StringHelper.normalizeForJQuery(reference);
		try {
			QueryBuilder<ILPQuestion, Integer> builder = 
					persistenceManager.getQuestionDao().queryBuilder();
			List<ILPQuestion> questions = builder.
					where().eq("ZEXERCISE", exercise.getPk()).
					and().like("ZREFERENCE", normalizedReference).query();

			result = firstObjectWithWarning(questions);
		} catch (SQLException e) {
			String txt = "Could not get question with reference: " + 
					reference + " for exercise: " + exercise;
			txt = ExceptionFormatter.formatMultiLine(txt, e);
			logger.error(txt, e);
			throw new PersistenceException(txt, e);
		}
		return result;
	}

	public ILPQuestion fetchQuestionWithNumber_exercise(
			final int number,
			final ILPExercise exercise) throws PersistenceException {
		ILPQuestion result = null;
		try {
			QueryBuilder<ILPQuestion, Integer> builder = 
					persistenceManager.getQuestionDao().queryBuilder();
			List<ILPQuestion> questions = builder.
					where().eq("ZEXERCISE", exercise.getPk()).
					and().eq("ZNUMBER", number).query();

			result = firstObjectWithWarning(questions);
		} catch (SQLException e) {
			String txt = "Could not get question with number: " + 
					number + " for exercise: " + exercise;
			txt = ExceptionFormatter.formatMultiLine(txt, e);
			logger.error(txt, e);
			throw new PersistenceException(txt, e);
		}
		return result;
	}

	public ILPAnswer fetchAnswerWithType_number_question(
			final AnswerType answerType, 
			final Integer number, 
			final ILPQuestion question) throws PersistenceException {
		// Without a number, the answer of that type with the lowest ZNUMBER is returned.
		if (number == null)
			return fetchAnswerWithType_question(answerType, question);

		ILPAnswer result = null;
		try {
			List<ILPAnswer> answers =
					persistenceManager.getAnswerDao().queryBuilder().
					where().eq("ZQUESTION", question.getPk()).and().
					eq("ZTYPE", answerType.getCode()).and().
					eq("ZNUMBER", number).query();

			result = firstObjectWithWarning(answers);

		} catch (Exception e) {
			String txt = "Could not get answer with type: " + 
					answerType + " for question: " + question;
			txt = ExceptionFormatter.formatMultiLine(txt, e);
			logger.error(txt, e);
			throw new PersistenceException(txt, e);
		}
		return result;
	}

	public ILPAnswer fetchAnswerWithType_question(
			final AnswerType type,
			final ILPQuestion question) throws PersistenceException {
		ILPAnswer result = null;
		try {
			List<ILPAnswer> answers = 
					persistenceManager.getAnswerDao().queryBuilder().
					orderBy("ZNUMBER", true).
					where().eq("ZQUESTION", question.getPk()).and().
					eq("ZTYPE", type.getCode()).query();

			result = firstObjectWithWarning(answers);
		} catch (SQLException e) {
			String txt = "Could not get answer with type: " + 
					type + " for question: " + question;
			txt = ExceptionFormatter.formatMultiLine(txt, e);
			logger.error(txt, e);
			throw new PersistenceException(txt, e);
		}
		return result;
	}

	/**
	 * Questions, answers and notes are removed before the exercise row, so none of them point at a
	 * deleted exercise. A failed delete is logged, not thrown.
	 */
	public void deleteExercise(final ILPExercise exercise) {
		deleteQuestionsAnswersOfExercise(exercise);
		try {
			persistenceManager.getExerciseDao().delete(exercise);
		} catch (SQLException e) {
			logger.warn("Could not delete exercise: " + (exercise != null ? exercise.getExerciseId() : "null"));
		}
	}

	/**
	 * Deletes the answers, questions and notes of the exercise, but not the exercise itself. The
	 * progress fields are reset only on the object; this method does not write the exercise back.
	 */
	public void deleteQuestionsAnswersOfExercise(final ILPExercise exercise) {
		CloseableIterator<ILPQuestion> questionsValues = null;

		try {
			questionsValues = exercise.getQuestions().closeableIterator();
			while (questionsValues.hasNext()) {
				CloseableIterator<ILPAnswer> answersValues = null;
				// Each question has its own try, so one failing question does not stop the rest.
				try {
					ILPQuestion question = questionsValues.next();
					if (question.getAnswers() != null) {
						answersValues = question.getAnswers().closeableIterator();
						while (answersValues.hasNext()) {
							ILPAnswer answer = answersValues.next();
							if (answer != null) 
								persistenceManager.getAnswerDao().delete(answer);
						}
					}
					question.setAnswers(null);
					persistenceManager.getQuestionDao().delete(question);
				} catch (Exception e) {
					logger.warn("Could not delete questions and answers of exercise: " +
							(exercise != null ? exercise.getExerciseId() : "null") + " of issue " + exercise.getIssue().getIssueId());
				} finally {
					// Closing the answer iterator releases its database cursor even when a delete
					// failed.
					if (answersValues != null)
						answersValues.close();
				} 
			}
			// with all questions gone, the exercise's progress is reset as well
			exercise.setProcessed(null);
			exercise.setProcessedDate((DateTime) null);
			exercise.setLastAccess((DateTime) null);
			exercise.setRating(null);
			exercise.setDueDate((DateTime) null);
		} catch (Exception e) {
			logger.warn("Could not delete questions and answers of exercise: " +
					(exercise != null ? exercise.getExerciseId() : "null") + " of issue " +  exercise.getIssue().getIssueId());
		} finally {
			if (questionsValues != null)
				try {
					questionsValues.close();
				} catch (Exception e) {}
			// Runs even after a failure, so the object no longer holds its question collection.
			exercise.setQuestions(null);
		}

		CloseableIterator<ILPNote> notesValues = null;
		try {
			if (exercise.getNotes() != null) {
				notesValues = exercise.getNotes().closeableIterator();
				while (notesValues.hasNext()) {
					ILPNote note = null;
					// Each note has its own try, so one failing note does not stop the remaining
					// notes.
					try {
						note = notesValues.next();
						if (note != null)
							persistenceManager.getNoteDao().delete(note);
					} catch (Exception e) {
						logger.warn("Could not delete note: " + (note != null ? note.getTitle() : "null") + " of exercie " + exercise.getTitle());
					}
				}
			}
		} catch (Exception e) {
			logger.warn("Could not delete notes on exercise: " +
					(exercise != null ? exercise.getTitle() : "null") + " of issue " + exercise.getIssue().getIssueId() );
		} finally {
			if (notesValues != null)
				try {
					notesValues.close();
				} catch (IOException e) {}
			exercise.setNotes(null);
		}
	}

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
		return firstObjectWithWarning(propertyList);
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
			property = firstObjectWithWarning(where.query());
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
			property = firstObjectWithWarning(where.query());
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
			property = firstObjectWithWarning(where.query());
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
			property = firstObjectWithWarning(where.query());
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
			property = firstObjectWithWarning(where.query());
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
		return firstObjectWithWarning(propertyList);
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
			// classifications of every language are returned. where() starts a new filter, so the
			// type is given again.
			if (StringUtils.isNoneBlank(languageCode)) {
				statementBuilder.where().eq("ZTYPE", type.getCode()).and().eq("ZLANGUAGECODE", languageCode);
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

	/*
	 * Lookups for classifications, groups and group memberships built on the DAOs of the shared
	 * ILPPersistenceManager. Most methods log and rethrow as PersistenceException, while some log and
	 * return null or an empty list instead.
	 */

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
	 * Classification query restricted to one type, used as the outer query for the exercise-link
	 * and topic-link joins above, so all columns are selected. Used as an IN subquery, the caller
	 * selects Z_PK alone.
	 */
	private QueryBuilder<ILPClassification, Integer> getClassificationQueryBuilder(ILPClassification.ClassificationType type) throws PersistenceException {
		QueryBuilder<ILPClassification, Integer> classificationQB;
		classificationQB = this.persistenceManager.getClassificationDao().queryBuilder();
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

	/*
	 * Data access for groups, users, sharings and sharing transactions through the ORMLite DAOs of
	 * ILPPersistenceManager. Column names are raw table column strings. Most methods log a failure and
	 * return null or an empty default. The methods declaring PersistenceException log and rethrow
	 * instead.
	 */

	// //////////////////////////////
	// ===== Fetch Users
	// //////////////////////////////
    
	public List<ILPUser> fetchUsersOfGroup_membershipStatus(ILPGroup group, List<ILPGroup_User.MembershipStatus> statiList) {
		// A missing group or status list gives null, but an empty status list gives an empty list.
		// The early return also keeps an empty IN () clause out of the query.
		if (group == null || statiList == null) {
			return null;
		}
		int size = statiList.size();
		if (size == 0) {
			return new ArrayList<ILPUser>();
		}
        
		// Statuses are stored as their integer codes in ZSTATUS, so the IN clause compares codes.
		// A status listed twice only repeats a value in the IN list.
		List<Integer> codesList = new ArrayList<Integer>(size);
		for (ILPGroup_User.MembershipStatus status : statiList) {
			codesList.add(status.getCode());
		}

		Dao<ILPGroup_User, Integer> dao = persistenceManager.getGroupUserDao();
		QueryBuilder<ILPGroup_User, Integer> queryBuilder = dao.queryBuilder();
        
		Where<ILPGroup_User, Integer> where = queryBuilder.where();
		try {
			where.eq("Z_GROUPS", group.getPk());
			where.and();
			where.in("ZSTATUS", codesList);
            
			// The two conditions are ANDed: rows of this group whose status is one of the codes.
			// One user is added per matching relation row, in database order.
			List<ILPGroup_User> groupUserList = where.query();
			if (groupUserList == null) {
				return null;
			}
            
			List<ILPUser> result = new ArrayList<ILPUser>();
			for (ILPGroup_User groupUser : groupUserList) {
				result.add(groupUser.getUser());
			}
			return result;
		} catch (Exception e) {
			logger.error("Could not fetch GroupUser with status: " + statiList + ", and group: " + group, e);
		}
        
		return null;
	}
    
	public List<ILPGroup> fetchPendingGroups(ILPUser user) {
		if (user == null) {
			return null;
		}
		List<ILPGroup_User> groupUserList = null;
		try {
			Dao<ILPGroup_User, Integer> dao = persistenceManager.getGroupUserDao();
			QueryBuilder<ILPGroup_User, Integer> queryBuilder = dao.queryBuilder();
			// Matches every relation in requested status, across all users and groups.
			queryBuilder.where().eq("ZSTATUS", ILPGroup_User.MembershipStatus.MEMBERSHIP_STATUS_REQUESTED.getCode());
			groupUserList = queryBuilder.query();
		} catch (Exception e) {
			logger.error("Could not fetch pending groups by " + user.getSubject(), e);
		}
        
		List<ILPGroup> result = new ArrayList<ILPGroup>();
		for (ILPGroup_User groupUser : groupUserList) {
			result.add(groupUser.getILPGroup());
		}
		return result;
	}
    
	public List<ILPGroup> fetchAllGroups() {
		// Starts as an empty list, so a failed query returns empty rather than null. Results are
		// sorted by ZNAME ascending.
		List<ILPGroup> list = new ArrayList<ILPGroup>();
		try {
            
			Dao<ILPGroup, Integer> dao = persistenceManager.getGroupDao();
			QueryBuilder<ILPGroup, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.orderBy("ZNAME", true);
			list = queryBuilder.query();
		} catch (SQLException e) {
			logger.error("Could not fetch all groups", e);
		}
		return list;
	}
    
	public boolean hasMissingGroupEncryptionKeys() {
		// Defaults to true, so a failed count is reported as keys missing.
		boolean hasMissingGroupEncryptionKeys = true;
		try {
			Dao<ILPGroup, Integer> dao = persistenceManager.getGroupDao();
			QueryBuilder<ILPGroup, Integer> queryBuilder = dao.queryBuilder();
			Where<ILPGroup, Integer> where = queryBuilder.where();
			where.isNull("ZENCRYPTIONKEY").or().eq("ZENCRYPTIONKEY", "");
			long countOf = where.countOf();
			// A single keyless group is enough. For example, a count of 1 gives true and a count
			// of 0 gives false.
			hasMissingGroupEncryptionKeys = countOf > 0;
		} catch (SQLException e1) {
			logger.error("Cold not count records of group with empty (null or empty) groupEncryptinKey, reason: ", e1);
		}
		return hasMissingGroupEncryptionKeys;
	}
    
	public List<ILPCourseDef> fetchGrantedCoursesOfGroup(ILPGroup group) {
		try {
			// Failures are logged through Helper and give null.
			return persistenceManager.lookupCoursesForGroup(group);
		} catch (Exception e) {
			Helper.logActionText_withException("Could not fetch granted courses for group " + group, e);
		}
		return null;
	}
    
	public List<ILPCourseDef> fetchGrantedCoursesOfGroupsOfSharingTransaction(ILPSharingTransaction sharingTrx) {
		// Courses of all groups in the transaction are concatenated without removing duplicates. A
		// course granted to two of the groups appears twice. Any failure drops what was collected
		// and returns null.
		List<ILPCourseDef> courseDefs = new ArrayList<ILPCourseDef>();
		List<ILPGroup> fetchedGroups = null;
		try {
			fetchedGroups = sharingTrx.getGroups();
			for (ILPGroup group : fetchedGroups) {
				courseDefs.addAll(persistenceManager.lookupCoursesForGroup(group));
			}
			return courseDefs;
		} catch (Exception e) {
			logger.error("Could not fetch granted courses for sharingTransaction " + sharingTrx, e);
		}
		return null;
	}
    
	public int fetchNumberOfOwnedGroups() {
		// Counts the current registry user's open or transition groups. It is 0 when there is no
		// current user or the fetch fails.
		List<ILPGroup> ownedGroupList = fetchOwnedGroups(ILPBookRegistry.instance().getCurrentUser());
		return ownedGroupList != null ? ownedGroupList.size() : 0;
	}
    
	/**
	 * Takes the user's relation rows with owner role and keeps only groups in admin state OPEN or
	 * TRANSITION.
	 */
	public List<ILPGroup> fetchOwnedGroups(ILPUser user) {
		if (user == null) {
			return null;
		}
		List<ILPGroup> ownedGroupList = null;
		try {
			ILPPersistenceManager pm = ILPPersistenceManager.instance();
			Dao<ILPGroup_User, Integer> dao = pm.getGroupUserDao();
			QueryBuilder<ILPGroup_User, Integer> queryBuilder = dao.queryBuilder();
			Where<ILPGroup_User, Integer> where = queryBuilder.where();
			where.eq("Z_USERS", user.getPk());
			where.and();
			where.eq("ZROLE", ILPGroup_User.MembershipRole.MEMBERSHIP_ROLE_OWNER.getCode());
            
			List<ILPGroup_User> groupUserList = where.query();
			if (groupUserList == null) {
				return null;
			}
			// The list exists from here on. A failure inside the loop returns the groups added so
			// far, while a failure before this point returns null.
			ownedGroupList = new ArrayList<ILPGroup>();
			for (ILPGroup_User groupUser : groupUserList) {
				ILPGroup group = groupUser.getILPGroup();
				ILPGroup.GroupAdminState adminState = group.getGroupAdminState();
				// A group with a null admin state fails both comparisons and is left out.
				if (adminState == ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_OPEN
						|| adminState == ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_TRANSITION) {
					ownedGroupList.add(group);
				}
			}
		} catch (Exception e) {
			logger.error("Could not fetch owned groups by user with subject: " + user.getSubject(), e);
		}
		return ownedGroupList;
	}
    
	public List<ILPGroup> fetchJoinedGroups(ILPUser user) {
		List<ILPGroup> memberList = null;
		if (user == null) {
			return null;
		}
		try {
			// Starts from the unclosed groups of the user. The loop below narrows them to those
			// the user has actually joined.
			memberList = persistenceManager.lookupUnclosedGroupsForUser(user);
		} catch (Exception e) {
			logger.error("Could not fetch member groups by user with subject: " + user.getSubject(), e);
		}
		// Iterator.remove filters the list in place without a ConcurrentModificationException. The
		// list returned by lookupUnclosedGroupsForUser is modified directly.
		for (Iterator<ILPGroup> iterator = memberList.iterator(); iterator.hasNext();) {
			ILPGroup group = iterator.next();
			ILPGroup.GroupMemberState groupMemberState = group.getGroupMemberStateOfUser(user);
			if (groupMemberState != ILPGroup.GroupMemberState.GROUP_MEMBER_STATE_JOINED) {
				iterator.remove();
			}
		}
		return memberList;
	}
    
	public ILPGroup fetchGroupWithPk(String groupPk) {
		try {
			// The key must be a decimal integer string, for example "12" gives 12. A non-numeric
			// key is logged and gives null, as does a pk with no row.
			Integer key = Integer.valueOf(groupPk);
			Dao<ILPGroup, Integer> groupDao = persistenceManager.getGroupDao();
			return groupDao.queryForId(key);
		} catch (NumberFormatException e) {
			logger.error("Could not fetch group by pk, pk is not a valid integer: " + groupPk, e);
		} catch (SQLException e) {
			logger.error("Could not fetch group by pk: " + groupPk, e);
		}
		return null;
	}
    
	public ILPGroup fetchGroupByInviteCode(String inviteCode) {
		if (inviteCode == null) {
			return null;
		}
		try {
			Dao<ILPGroup, Integer> groupDao = persistenceManager.getGroupDao();
			QueryBuilder<ILPGroup, Integer> queryBuilder = groupDao.queryBuilder();
			Where<ILPGroup, Integer> where = queryBuilder.where();
			where.eq("ZINVITECODE", inviteCode);
            
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			String errorText = ExceptionFormatter.formatMultiLine("Could not get groups by inviteCode: " + inviteCode, e);
			logger.error(errorText, e);
		}
		return null;
	}
    
	public List<ILPGroup> fetchGroupsWithoutGroupAdminState(ILPUser user) {
		// Returns groups administered by the user whose ZGROUPADMINSTATE is NULL, sorted by name.
		// An SQL failure gives an empty list. Only SQLException is caught, so the user must not be
		// null.
		List<ILPGroup> groupList = new ArrayList<ILPGroup>();
		try {
			Dao<ILPGroup, Integer> dao = persistenceManager.getGroupDao();
			QueryBuilder<ILPGroup, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.orderBy("ZNAME", true);
			Where<ILPGroup, Integer> where = queryBuilder.where();
			where.eq("ZADMIN", user.getPk());
			where.and();
			where.isNull("ZGROUPADMINSTATE");
			groupList = where.query();
		} catch (SQLException e) {
			logger.error("Could not fetch groups", e);
		}
		return groupList;
	}

    
	// //////////////////////////////
	// ===== Delete Groups
	// //////////////////////////////
    
	public void deleteGroup(ILPGroup group) {
		// Link rows are removed before the group row: course links, then user links, then
		// transaction links, so no relation row still points at the deleted group. The steps do
		// not run in a database transaction. An exception stops the sequence with earlier
		// deletions already done.
		try {
			// Delete all group-course-relations
			for (ILPCourseDef course : group.getGrantedCourses()) {
				// deleteGroup_fromCourse catches its own SQLException, so one failed unlink does
				// not stop the remaining ones.
				deleteGroup_fromCourse(group, course);
			}
            
			// Delete group-user-relations
			for (ILPUser user : group.getUsers()) {
				deleteGroup_fromUser(group, user);
			}
			deleteTransaction_fromGroup(group.getPk());

			Dao<ILPGroup, Integer> groupDao = persistenceManager.getGroupDao();
			groupDao.delete(group);
		} catch (Exception e) {
			logger.error("Could not delete the group: " + group, e);
		}
	}

	public void deleteGroup_fromCourse(ILPGroup group, ILPCourseDef course) {
		try {
			Dao<ILPCourseDef_Group, Integer> dao = persistenceManager.getCourseDefGroupDao();
			DeleteBuilder<ILPCourseDef_Group, Integer> deleteBuilder = dao.deleteBuilder();
			// Deletes only link rows matching both the group and the course. Zero matching rows is
			// a no-op.
			deleteBuilder.where().eq("Z_FKGROUPS", group.getPk()).and().eq("Z_FKCOURSES", course.getPk()).prepare();
			deleteBuilder.delete();
		} catch (SQLException e) {
			logger.error("Could not unlink group: " + group + " from course: " + course, e);
		}
	}

	private void deleteGroup_fromSubject(String subject) {
		try {
			Dao<ILPGroup_User, Integer> dao = persistenceManager.getGroupUserDao();
			DeleteBuilder<ILPGroup_User, Integer> deleteBuilder = dao.deleteBuilder();
			// Z_USERS holds the user's key, so the users with this subject are selected by key.
			QueryBuilder<ILPUser, Integer> userQueryBuilder = persistenceManager.getUserDao().queryBuilder();
			userQueryBuilder.selectColumns("Z_PK").where().eq("ZSUBJECT", new SelectArg(subject));
			deleteBuilder.where().in("Z_USERS", userQueryBuilder).prepare();
			deleteBuilder.delete();
		} catch (SQLException e) {
			logger.error("Could not delete user group relation", e);
		}
	}

	public void deleteTransaction_fromGroup(int groupPk) {
		try {
			Dao<ILPSharingTransaction_Group, Integer> dao = persistenceManager.getSharingTransactionGroupDao();
			DeleteBuilder<ILPSharingTransaction_Group, Integer> deleteBuilder = dao.deleteBuilder();
			// Removes every link between this group pk and any sharing transaction. The
			// transactions themselves are kept.
			deleteBuilder.where().eq("Z_GROUPS", groupPk).prepare();
			deleteBuilder.delete();
		} catch (SQLException e) {
			logger.error("Could not delete transaction group relation", e);
		}
	}

	// //////////////////////////////
	// ===== Update/Delete/Create Users
	// //////////////////////////////
    
	public ILPUser createUserWithSubject(String subject) throws SQLException {
		// A null or empty subject gives null and writes nothing. SQL errors from create propagate
		// to the caller.
		if (StringUtils.isEmpty(subject)) {
			logger.error("Cannot create current license user without subject");
			return null;
		}
		ILPUser currentUser = new ILPUser();
		currentUser.setSubject(subject);
		currentUser.setCreationDate(new DateTime());
		Dao<ILPUser, Integer> userDao = persistenceManager.getUserDao();
		userDao.create(currentUser);
		return currentUser;
	}
    
	public List<ILPUser> fetchAllUsers() {
		try {
			Dao<ILPUser, Integer> dao = persistenceManager.getUserDao();
			QueryBuilder<ILPUser, Integer> queryBuilder = dao.queryBuilder();
			return queryBuilder.query();
		} catch (SQLException e) {
			logger.error("Could not fetch all users", e);
		}
		return null;
	}

	public List<ILPUser> fetchUsersOfGroup(ILPGroup group) {
		try {
			return persistenceManager.lookupUsersForGroup(group);
		} catch (Exception e) {
			logger.error("Could not fetch users for group " + group, e);
		}
		return null;
	}

	public ILPUser fetchUserByPk(String subject) {
		try {
			Dao<ILPUser, Integer> dao = persistenceManager.getUserDao();
			QueryBuilder<ILPUser, Integer> queryBuilder = dao.queryBuilder();
			Where<ILPUser, Integer> where = queryBuilder.where();
			where.eq("Z_PK", subject);
			List<ILPUser> userList = where.query();
            
			return firstObject(userList);
		} catch (Exception e) {
			logger.error("Could not fetch user with pk: " + subject, e);
		}
		return null;
	}

	public ILPUser fetchOrCreateUserWithSubject(String subject) {
		try {
			Dao<ILPUser, Integer> dao = persistenceManager.getUserDao();
			QueryBuilder<ILPUser, Integer> queryBuilder = dao.queryBuilder();
			Where<ILPUser, Integer> where = queryBuilder.where();
			where.eq("ZSUBJECT", subject);
			List<ILPUser> userList = where.query();
            
			ILPUser foundUser = firstObject(userList);
			// A newly built user is not stored by this method. Only a user found by subject comes
			// from the database.
			if (foundUser == null) {
				foundUser = new ILPUser();
				foundUser.setSubject(subject);
				foundUser.setCreationDate(new DateTime());
			}
			return foundUser;
		} catch (Exception e) {
			logger.error("Could not fetch user with subject: " + subject, e);
		}
		return null;
	}

	public List<ILPUser> fetchAllUsersBySubject(String subject) throws PersistenceException {
		// A null or empty subject gives null rather than an empty list. Several users can share a
		// subject, so all are returned.
		if (subject == null || subject.isEmpty()) {
			return null;
		}
		try {
			Dao<ILPUser, Integer> userDao = persistenceManager.getUserDao();
			QueryBuilder<ILPUser, Integer> queryBuilder = userDao.queryBuilder();
			Where<ILPUser, Integer> where = queryBuilder.where();
			where.eq("ZSUBJECT", subject);
			return where.query();
		} catch (SQLException e) {
			String errorText = ExceptionFormatter.formatMultiLine("Could not get users with user subject: " + subject, e);
			logger.error(errorText, e);
			throw new PersistenceException(errorText, e);
		}
	}
    
    
	/**
	 * Fetch the first user with the given subject.
	 */
	public ILPUser fetchUserBySubject(String subject) throws PersistenceException {
		// Null for an empty subject or when no user has it.
		List<ILPUser> allUsersList = fetchAllUsersBySubject(subject);
		return firstObject(allUsersList);
	}

	public ILPUser fetchUserByCloudId(String cloudId) throws PersistenceException {
		// A null or empty cloud id gives null without a query. SQL errors are logged and rethrown
		// as PersistenceException.
		if (cloudId == null || cloudId.isEmpty()) {
			return null;
		}
		try {
			Dao<ILPUser, Integer> userDao = persistenceManager.getUserDao();
			QueryBuilder<ILPUser, Integer> queryBuilder = userDao.queryBuilder();
			Where<ILPUser, Integer> where = queryBuilder.where();
			where.eq("ZCLOUDID", cloudId);
			List<ILPUser> users = where.query();
			return firstObject(users);
		} catch (SQLException e) {
			String errorText = ExceptionFormatter.formatMultiLine("Could not get user with cloud id: " + cloudId, e);
			logger.error(errorText, e);
			throw new PersistenceException(errorText, e);
		}
	}

	public ILPUser fetchUserByEmail(String email) throws PersistenceException {
		// Same contract as fetchUserByCloudId, with the email matched exactly.
		if (email == null || email.isEmpty()) {
			return null;
		}
		try {
			Dao<ILPUser, Integer> userDao = persistenceManager.getUserDao();
			QueryBuilder<ILPUser, Integer> queryBuilder = userDao.queryBuilder();
			Where<ILPUser, Integer> where = queryBuilder.where();
			where.eq("ZEMAIL", email);
			List<ILPUser> users = where.query();
			return firstObject(users);
		} catch (SQLException e) {
			String errorText = ExceptionFormatter.formatMultiLine("Could not get user with email: " + email, e);
			logger.error(errorText, e);
			throw new PersistenceException(errorText, e);
		}
	}

	public void deleteUserAndRelationsWithId(String userSubject) {
		// Only relation rows are removed here. The user rows are deleted by deleteUsersWithId.
		deleteAllTransactionsFromUser(userSubject);
		deleteGroup_fromSubject(userSubject);
	}

	public void deleteUsersWithId(String userSubject) {
		try {
			Dao<ILPUser, Integer> dao = persistenceManager.getUserDao();
			DeleteBuilder<ILPUser, Integer> deleteBuilder = dao.deleteBuilder();
			// Deletes every user row with this subject and logs how many were removed. Zero is
			// logged as well.
			deleteBuilder.where().eq("ZSUBJECT", userSubject).prepare();
			int deletedUsers = deleteBuilder.delete();
			logger.info("Deleted " + deletedUsers + " user with subject " + userSubject);
		} catch (SQLException e) {
			logger.error("Could not delete users", e);
		}
	}

	private void deleteGroup_fromUser(ILPGroup group, ILPUser user) {
		try {
			Dao<ILPGroup_User, Integer> dao = persistenceManager.getGroupUserDao();
			DeleteBuilder<ILPGroup_User, Integer> deleteBuilder = dao.deleteBuilder();
			// Removes only the relation row for this exact group and user pair.
			deleteBuilder.where().eq("Z_GROUPS", group.getPk()).and().eq("Z_USERS", user.getPk()).prepare();
			deleteBuilder.delete();
		} catch (SQLException e) {
			logger.error("Could not unlink group: " + group + " from user: " + user, e);
		}
	}
    


	public void updateUsersWithUser(List<ILPUser> oldUserList, ILPUser newUser) {
    
		try {
			// Merges each old user into newUser. Group memberships and sharing-transaction links
			// are repointed before the old user row is deleted, so no relation keeps referring to
			// a removed user.
			for (ILPUser oldUser : oldUserList) {
				// Logged at warn level so each merge stays visible in the logs.
				logger.warn("Merge user " + oldUser + " to " + newUser);
				List<ILPGroup_User> groupUsers = persistenceManager.getGroupUserDao().queryBuilder().where().eq("Z_USERS", oldUser.getPk()).query();
				for (ILPGroup_User groupUser : groupUsers) {
					groupUser.setUser(newUser);
					persistenceManager.getGroupUserDao().update(groupUser);
				}
				List<ILPSharingTransaction_User> sharingUsers = persistenceManager.getSharingTransactionUserDao().queryBuilder().where().eq("Z_USERS", oldUser.getPk()).query();
				for (ILPSharingTransaction_User intermediateUser : sharingUsers) {
					intermediateUser.setUser(newUser);
					persistenceManager.getSharingTransactionUserDao().update(intermediateUser);
				}
                
				List<ILPGroup> allKnownGroups = fetchOwnedGroups(oldUser);
				if (allKnownGroups != null && !allKnownGroups.isEmpty()) {
					for (ILPGroup group : allKnownGroups) {
						group.setAdmin(newUser);
						persistenceManager.getGroupDao().update(group);
					}
				}
                
				// Each old user is deleted only after its own relations were moved. An exception
				// ends the whole merge, leaving earlier users fully merged and the current one
				// partly merged.
				persistenceManager.getUserDao().delete(oldUser);
				logger.info("Update user " + oldUser + " with " + newUser);
			}
		} catch (Exception e) {
			logger.error("Could not update old users with new user: " + newUser, e);
		}
	}
    
	// //////////////////////////////
	// ===== Update/Delete/Create Sharings
	// //////////////////////////////
    
	public ILPSharing fetchSharingOfPermissionDefinitionInTransaction(ILPPermissionDefinition permDef, ILPSharingTransaction transaction) {
		try {
			Dao<ILPSharing, Integer> dao = persistenceManager.getSharingDao();
			QueryBuilder<ILPSharing, Integer> queryBuilder = dao.queryBuilder();
            
			Where<ILPSharing, Integer> where = queryBuilder.where();
			where.eq("ZPERMISSIONDEFINITION", permDef.getPk()).and().eq("ZSHARINGTRANSACTION", transaction.getPk());
			return firstObjectWithWarning(where.query());
		} catch (SQLException e) {
			logger.error("Could not fetch sharing of permissionDefinition " + permDef + " ind transaction: " + transaction, e);
		}
		return null;
	}

	public List<ILPSharing> fetchSharingsWithoutTransaction() throws PersistenceException {
		try {
			Dao<ILPSharing, Integer> dao = persistenceManager.getSharingDao();
			QueryBuilder<ILPSharing, Integer> queryBuilder = dao.queryBuilder();
			// Sharings not yet assigned to any transaction. Any error is rethrown as
			// PersistenceException.
			queryBuilder.where().isNull("ZSHARINGTRANSACTION");
			List<ILPSharing> sharingsList = queryBuilder.query();
			return sharingsList;
		} catch (Exception e) {
			String errorText = ExceptionFormatter.formatMultiLine("Could not get sharings without transactions, reason: ", e);
			logger.error(errorText, e);
			throw new PersistenceException(errorText, e);
		}
	}

	public ILPSharing fetchSharingWithPk(String pkString) {
		try {
			// The pk string must be a decimal integer. Only SQLException is caught here.
			int pk = Integer.valueOf(pkString);
			Dao<ILPSharing, Integer> dao = persistenceManager.getSharingDao();
			return dao.queryForId(pk);
		} catch (SQLException e) {
			logger.error("Could not fetch transaction with pk " + pkString, e);
		}
		return null;
	}
    
	// ////////////////////////////////
	// === Create Sharings
	// ////////////////////////////////
    
	public ILPSharing createSharingWithId(String sharingID) throws SQLException {
		ILPSharing sharing = new ILPSharing();
		sharing.setCreationDate(new DateTime());
		// A null or empty id is replaced by a fresh ILPSharing.newSharingID(). The sharing is
		// stored immediately, and SQL errors propagate.
		if (!StringUtils.isEmpty(sharingID)) {
			sharing.setSharingID(sharingID);
		} else {
			sharing.setSharingID(ILPSharing.newSharingID());
		}
		Dao<ILPSharing, Integer> sharingDao = persistenceManager.getSharingDao();
		sharingDao.create(sharing);
		return sharing;
	}
    
    
	// ////////////////////////////////
	// === Fetch Transactions
	// ////////////////////////////////
    
	public List<ILPSharingTransaction> fetchAllTransactions() {
		try {
			Dao<ILPSharingTransaction, Integer> dao = persistenceManager.getSharingTransactionDao();
			return dao.queryForAll();
		} catch (SQLException e) {
			logger.error("Could not fetch all sharing transactions", e);
		}
		return null;
	}
    
	public List<String> fetchAllTransactionIds() {
		List<ILPSharingTransaction> allTransactions = fetchAllTransactions();
		// Never null. A failed fetch gives an empty id list.
		List<String> allTransactionIds = new ArrayList<String>();
		if (allTransactions != null) {
			for (ILPSharingTransaction transaction : allTransactions) {
				allTransactionIds.add(transaction.getTransactionID());
			}
		}
		return allTransactionIds;
	}
    
	public ILPSharingTransaction fetchTransactionWithPk(String pkString) {
		try {
			int pk = Integer.valueOf(pkString);
			Dao<ILPSharingTransaction, Integer> dao = persistenceManager.getSharingTransactionDao();
			return dao.queryForId(pk);
		} catch (SQLException e) {
			logger.error("Could not fetch transaction with pk " + pkString, e);
		}
		return null;
	}

	public List<ILPSharingTransaction> fetchTransactionsWithSharedPermissionDefinitions() throws SQLException {
    
		Dao<ILPSharing, Integer> sharingDao = persistenceManager.getSharingDao();
		QueryBuilder<ILPSharing, Integer> sharingQueryBuilder = sharingDao.queryBuilder();
        
		// The subquery selects each transaction pk once among sharings that have a permission
		// definition. The outer IN therefore returns each such transaction once.
		sharingQueryBuilder.selectColumns("ZSHARINGTRANSACTION").distinct().where().isNotNull("ZPERMISSIONDEFINITION");
        
		Dao<ILPSharingTransaction, Integer> transactionDao = persistenceManager.getSharingTransactionDao();
		QueryBuilder<ILPSharingTransaction, Integer> transactionQueryBuilder = transactionDao.queryBuilder();
		Where<ILPSharingTransaction, Integer> transactionWhere = transactionQueryBuilder.where();
		transactionWhere.in("Z_PK", sharingQueryBuilder);
        
		// SQL errors propagate to the caller.
		return transactionWhere.query();
	}

	public List<ILPSharingTransaction> fetchAllNonDeletedTransactions(Long limit) {
		List<ILPSharingTransaction> transactionList;
		try {
			Dao<ILPSharingTransaction, Integer> dao = persistenceManager.getSharingTransactionDao();
			QueryBuilder<ILPSharingTransaction, Integer> queryBuilder = dao.queryBuilder();
			// Newest first. A null or zero limit means no limit, so passing 0 returns every row.
			queryBuilder.orderBy("ZCREATIONDATE", false);
			if (limit != null && limit != 0) {
				queryBuilder.limit(limit);
			}
			// Both DELETED and UNSENT transactions are excluded.
			queryBuilder.where().ne("ZTRANSACTIONSTATE", ILPSharingTransaction.TransactionState.TRANSACTION_STATE_DELETED.getCode()).and().ne("ZTRANSACTIONSTATE", ILPSharingTransaction.TransactionState.TRANSACTION_STATE_UNSENT.getCode());
			transactionList = queryBuilder.query();
		} catch (Exception e) {
			logger.error("Could not fetch all non deleted sharing transactions", e);
			transactionList = null;
		}
		return transactionList;
	}

	public List<ILPSharingTransaction> fetchAllNonDeletedTransactionsOfGroup(ILPGroup group) {
		List<ILPSharingTransaction> transactionList = null;
		try {
			Dao<ILPSharingTransaction, Integer> dao = persistenceManager.getSharingTransactionDao();
			QueryBuilder<ILPSharingTransaction, Integer> transactionQuery = dao.queryBuilder();
			transactionQuery.where().ne("ZTRANSACTIONSTATE", ILPSharingTransaction.TransactionState.TRANSACTION_STATE_DELETED.getCode()).and().ne("ZTRANSACTIONSTATE", ILPSharingTransaction.TransactionState.TRANSACTION_STATE_UNSENT.getCode())
					.query();
            
			Dao<ILPSharingTransaction_Group, Integer> groupTransactionDao = persistenceManager.getSharingTransactionGroupDao();
			QueryBuilder<ILPSharingTransaction_Group, Integer> relationQuery = groupTransactionDao.queryBuilder();
			relationQuery.where().eq("Z_GROUPS", group.getPk());
            
			transactionQuery.leftJoin(relationQuery);
			transactionList = dao.query(transactionQuery.distinct().prepare());
		} catch (Exception e) {
			logger.error("Could not fetch all non deleted sharing transactions", e);
			transactionList = null;
		}
		return transactionList;
	}

	public ILPSharing fetchSharingWithId(String sharingID) {
		// Only null is rejected. An empty string is still queried.
		if (sharingID == null) {
			logger.error("Rejecting attempt to fetch sharing with emtpy sharingId");
			return null;
		}
		try {
			Dao<ILPSharing, Integer> dao = persistenceManager.getSharingDao();
			QueryBuilder<ILPSharing, Integer> queryBuilder = dao.queryBuilder();
			Where<ILPSharing, Integer> where = queryBuilder.where();
			where.eq("ZSHARINGID", sharingID);
			List<ILPSharing> sharings = where.query();
			return firstObjectWithWarning(sharings);
		} catch (Exception e) {
			logger.error("Could  not fetch sharing with id " + sharingID, e);
		}
		return null;
	}
    
	public ILPSharing fetchReceivedSharingWithPermissionDefinition(ILPPermissionDefinition definition) {
		try {
			Dao<ILPSharing, Integer> dao = persistenceManager.getSharingDao();
			QueryBuilder<ILPSharing, Integer> queryBuilder = dao.queryBuilder();
			// Newest sharing first by creation date, so firstObject yields the most recent one for
			// the definition.
			queryBuilder.orderBy("ZCREATIONDATE", false);
			Where<ILPSharing, Integer> where = queryBuilder.where();
			where.eq("ZPERMISSIONDEFINITION", definition.getPk());
			return firstObject(where.query());
		} catch (SQLException e) {
			logger.error("Could not fetch sharing with permissionDefiniton: " + definition, e);
		}
		return null;
	}

	public ILPSharingTransaction fetchTransactionWithId(String transactionID) {
		List<ILPSharingTransaction> transactions = new ArrayList<ILPSharingTransaction>();
		try {
			Dao<ILPSharingTransaction, Integer> dao = persistenceManager.getSharingTransactionDao();
			QueryBuilder<ILPSharingTransaction, Integer> queryBuilder = dao.queryBuilder();
			Where<ILPSharingTransaction, Integer> where = queryBuilder.where();
			where.eq("ZTRANSACTIONID", transactionID);
			transactions = where.query();
			return firstObjectWithWarning(transactions);
		} catch (Exception e) {
			logger.error("Could not fetch sharing transaction with id" + transactionID, e);
		}
		return null;
	}

	public ILPSharingTransaction fetchtMyLastOpenSharingTransaction() {
		try {
			ILPUser currentUser = ILPBookRegistry.instance().getCurrentUser();
			if (currentUser == null) {
				return null;
			}
			int currentUserPk = currentUser.getPk();
			Dao<ILPSharingTransaction, Integer> dao = persistenceManager.getSharingTransactionDao();
			QueryBuilder<ILPSharingTransaction, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.orderBy("ZCREATIONDATE", false);
			Where<ILPSharingTransaction, Integer> where = queryBuilder.where();
			where.eq("ZTRANSACTIONSTATE", ILPSharingTransaction.TransactionState.TRANSACTION_STATE_UNSENT.getCode()).and().eq("ZOWNER", currentUserPk);
			ILPSharingTransaction result = firstObjectWithWarning(where.query());
			return result;
		} catch (SQLException e) {
			logger.error("Could not fetch newest sharing transaction", e);
			return null;
		}
	}

	/*
	 * Course, note and eProduct lookups plus one-off data repairs over the ORMLite DAOs of
	 * ILPPersistenceManager. Fetch methods mostly log and return null on error; the
	 * PersistenceException variants rethrow instead.
	 */

	/**
	 * Removes every sharing-transaction row whose Z_USERS column holds the key of a user with the
	 * subject userId. A SQLException is logged and not rethrown, so the caller cannot tell whether
	 * anything was deleted.
	 */
	private void deleteAllTransactionsFromUser(String userId) {
		try {
			DeleteBuilder<ILPSharingTransaction_User, Integer> deleteBuilder = persistenceManager.getSharingTransactionUserDao().deleteBuilder();
			QueryBuilder<ILPUser, Integer> userQueryBuilder = persistenceManager.getUserDao().queryBuilder();
			userQueryBuilder.selectColumns("Z_PK").where().eq("ZSUBJECT", new SelectArg(userId));
			deleteBuilder.where()
					.in("Z_USERS", userQueryBuilder)
					.prepare();
			deleteBuilder.delete();
		} catch (SQLException e) {
			logger.error("Could not delete users", e);
		}
	}

	public void resetLastCloudSyncDate() {
		try {
			// Every write path in this class locks the shared connection source before opening a
			// transaction, so these bulk updates run one at a time against other code that locks
			// the same object.
			synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
				logger.info("Reset all last cloud sync dates on issues");

				// callInTransaction commits when call() returns and rolls back if it throws, so
				// one failing update undoes every lastSync already cleared in this run.
				TransactionManager.callInTransaction(persistenceManager.getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						// Only courses returned by fetchAllCoursesLoaded are visited; issues of
						// other courses keep their lastSync.
						List<ILPCourseDef> courseDefs = ILPCourseManager.this.fetchAllCoursesLoaded();
						for (ILPCourseDef courseDef : courseDefs) {
							for (ILPIssueDef issueDef : courseDef.getIssues()) {
								issueDef.setLastSync((Date) null);
								persistenceManager.getIssueDefDao().update(issueDef);
							}
						}

						return null;
					}
				});
			}

		} catch (Exception ex) {
			logger.error("Could not reset cloud sync dates on issues", ex);
		}
	}

	public void fixContentTypes() {
		QueryBuilder<ILPNote, Integer> qb = persistenceManager.getNoteDao().queryBuilder();
		try {
			// Selects every non-sidenote that still has a content type. The read happens before
			// the lock and the transaction; only the updates run inside them.
			final List<ILPNote> notes = qb.where().ne("ZTYPE", ILPNote.NoteType.NOTE_TYPE_SIDENOTE.getCode()).and().isNotNull("ZCONTENTTYPE").query();
			// An empty result returns without taking the lock or opening a transaction.
			if (notes.isEmpty()) {
				return;
			}

			logger.info("Found total " + notes.size() + " with inappropriate content type. Set them to null");
			synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
				TransactionManager.callInTransaction(persistenceManager.getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						for (ILPNote note : notes) {
							note.setContentType(null);

							persistenceManager.getNoteDao().update(note);
						}

						return null;
					}
				});
			}
		} catch (Exception ex) {
			logger.error("Could not fix content type", ex);
		}
	}


	public void fixColorIndex() {
		QueryBuilder<ILPNote, Integer> qb = persistenceManager.getNoteDao().queryBuilder();
		final String[] IN_TYPES = {ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE.getCode(),
				ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE.getCode(),
				ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE.getCode(),
				ILPNote.NoteType.NOTE_TYPE_SUMMARY.getCode()};
		try {
			// Selects notes whose ZTYPE is in IN_TYPES and that still carry a colour index. Both
			// the colour index and the alpha are cleared for each one.
			final List<ILPNote> notes = qb.where().in("ZTYPE", IN_TYPES).and().isNotNull("ZCOLORINDEX").query();
			if (notes.isEmpty()) {
				return;
			}

			logger.info("Found total " + notes.size() + " with inappropriate color indexes. Set them to null");
			synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
				TransactionManager.callInTransaction(persistenceManager.getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						for (ILPNote note : notes) {
							note.setColorIndex(null);
							note.setAlpha(null);

							persistenceManager.getNoteDao().update(note);
						}

						return null;
					}
				});
			}
		} catch (Exception ex) {
			logger.error("Could not fix color indexes", ex);
		}
	}

	public void migratePercentEncodingOnNoteAnnotations() {
		try {
			synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
				// Each note update catches its own exception, so call() does not throw for a
				// single bad note, and the transaction commits every other decoded note.
				TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						List<ILPCourseDef> allCoursesDefs = ILPCourseManager.this.fetchAllCourses();
						for (ILPCourseDef courseDef : allCoursesDefs) {
							for (ILPIssueDef issueDef : courseDef.getIssues()) {
								List<ILPNote> notes = ILPCourseManager.this.prepareFetchedResultsControllerWithPrunedNotesForIssue_type(issueDef, ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE);
								for (ILPNote note : notes) {
									// Nothing records that a note was already decoded, so running
									// this again decodes the stored accessPath a second time.
									note.setAccessPath(StringHelper.decodeFromPercentEscapeString(note.getAccessPath()));

									try {
										persistenceManager.getNoteDao().update(note);
									} catch (Exception ex) {
										Helper.logActionText_withException("Could not store migrated note: " + note + " in migratePercentEncodingOnNoteAnnotationsInManagedObjectContext", ex);
									}
								}
							}
						}

						logger.info("Migrated image annotation accessPath");

						return null;
					}
				});
			}
		} catch (Exception ex) {
			Helper.logActionText_withException("Could not migrated notes in migratePercentEncodingOnNoteAnnotationsInManagedObjectContext", ex);
		}
	}

	public void migrateNoteColors() {
		logger.info("Start migrating note and marker color");
		try {
			synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
				// Both passes catch their own exceptions inside call(), so the transaction still
				// commits whatever either pass managed to update.
				TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						// First pass: walk every issue of every course and repair the notes that
						// issueDef reports as missing a colour index.
						try {
							List<ILPCourseDef> allCoursesDefs = ILPCourseManager.this.fetchAllCourses();
							int count = 0;
							List<ILPNote> allNotes = new ArrayList<>();
							for (ILPCourseDef courseDef : allCoursesDefs) {
								for (ILPIssueDef issueDef : courseDef.getIssues()) {
									// allNotes is replaced for each issue, so the total in the log
									// below counts only the notes of the last issue visited.
									allNotes = ILPCourseManager.this.fetchAllNotesWithMissingColorIndex(issueDef);
									for (ILPNote note : allNotes) {
										// Notes with a blank colour string are left unchanged and
										// are not counted.
										if (StringUtils.isNotBlank(note.getColor())) {
											try {
												// The annotation colour and the alpha are both
												// derived from the same colour string. If either
												// conversion throws, the note is logged and skipped,
												// and count is not incremented.
												ILPNote.AnnotationColor color = ILPNote.AnnotationColor.annotationColorFromColorString(note.getColor());
												Float alpha = UIColor.colorFromString(note.getColor()).alpha();

												note.setAnnotationColor(color);
												note.setAlpha(alpha);
												persistenceManager.getNoteDao().update(note);
												count++;
											} catch (Exception ex) {
												Helper.logActionText_withException("Could not store migrated note: " + note + " in migrateNoteColors", ex);
											}
										}
									}
								}
							}

							logger.info("Migrated " + count + " note colors from total " + allNotes.size());
						} catch (Exception ex) {
							logger.error("Could not migrate note and marker colors,", ex);
						}

						// Second pass, run even if the first one failed: fetch missing-colour
						// notes without an issue filter and apply the same conversion.
						try {
							List<ILPNote> allNotes = ILPCourseManager.this.fetchAllNotesWithMissingColorIndex();
							int count = 0;
							logger.info("Found " + allNotes.size() + " notes for ");
							for (ILPNote note : allNotes) {
								if (StringUtils.isNotBlank(note.getColor())) {
									try {
										ILPNote.AnnotationColor color = ILPNote.AnnotationColor.annotationColorFromColorString(note.getColor());
										Float alpha = UIColor.colorFromString(note.getColor()).alpha();

										note.setAnnotationColor(color);
										note.setAlpha(alpha);
										persistenceManager.getNoteDao().update(note);
										count++;
									} catch (Exception ex) {
										Helper.logActionText_withException("Could not store migrated note: " + note + " in migrateNoteColors", ex);
									}
								}
							}

							logger.info("Migrated " + count + " note colors from total " + allNotes.size() + " notes.");
						} catch (Exception ex) {
							logger.error("Could not migrate note and marker colors,", ex);
						}
						return null;
					}
				});
			}
		} catch (Exception ex) {
			Helper.logActionText_withException("Could not migrated notes in migratePercentEncodingOnNoteAnnotationsInManagedObjectContext", ex);
		}
	}

	// ==========================================================
	// E-Product
	// ==========================================================

	public ILPEProduct fetchOrCreateEProductByProductReference(String productReference) throws SQLException {
		// A lookup error also yields null here, so an error leads to a new object just as a
		// missing row does.
		ILPEProduct eProductByProductReference = fetchEProductByProductReference(productReference);
		if (eProductByProductReference == null) {
			// The new product is not saved here; it starts as an exercise product in the
			// not-loaded content state, carrying the given reference.
			eProductByProductReference = new ILPEProduct(productReference, true, ILPEProduct.ProductType.PRODUCT_TYPE_EXERCISE_PRODUCT.getType(), ILPBookTypes.ContentState.CONTENT_STATE_NOT_LOADED.getType());
		}

		return eProductByProductReference;
	}

	public ILPEProduct fetchEProductByProductReference(String productReference) {
		try {
			Where<ILPEProduct, Integer> eProductQueryBuilder = persistenceManager.getEProductDao().queryBuilder().where();
			eProductQueryBuilder.eq("ZPRODUCTREFERENCE", productReference);

			List<ILPEProduct> eProducts = eProductQueryBuilder.query();
			// Errors are logged and give null, the same result a caller sees when no product
			// matches.
			return firstObjectWithWarning(eProducts);
		} catch (Exception ex) {
			logger.error("Could not fetch eProduct by reference: " + productReference, ex);
			return null;
		}
	}

	public List<ILPEProduct> fetchAllEProductsHavingLicense() {
		try {
			Where<ILPEProduct, Integer> eProductQueryBuilder = persistenceManager.getEProductDao().queryBuilder().where();
			eProductQueryBuilder.isNotNull("ZLICENSE");

			return eProductQueryBuilder.query();
		} catch (Exception ex) {
			logger.error("Could not fetch eProduct having license", ex);
			// Returns null rather than an empty list on error.
			return null;
		}
	}

	public boolean hasEProductsHavingLicenseAndState(ILPLicense.LicenseState state) {
		try {
			// A null list from this fetch makes the loop throw; the catch below then turns that
			// into false.
			List<ILPEProduct> eProducts = fetchAllEProductsHavingLicense();

			for (ILPEProduct eProduct : eProducts) {
				ILPLicense.LicenseState licenseState = null;
				// A stored license takes precedence. Otherwise the state comes from
				// determineLicense(), and a product with neither is skipped.
				if (eProduct.getLicense() != null) {
					licenseState = eProduct.getLicense().getLicenseStateType();
				} else if (eProduct.determineLicense() != null) {
					licenseState = eProduct.determineLicense().getLicenseStateType();
				} else {
					continue;
				}

				if (licenseState.equals(state)) {
					return true;
				}
			}
		} catch (Exception ex) {
			logger.error("Could not check for eproducts with devices exceeded", ex);
		}

		return false;
	}

	public List<ILPEProduct> fetchAllEProductsHavingLicenseOrAvailableForFree() {
		try {

			Where<ILPEProduct, Integer> eProductQueryBuilder = persistenceManager.getEProductDao().queryBuilder().where();
			// Matches products with any license or with ZAVAILABLEFORFREE set, whatever their
			// content state.
			eProductQueryBuilder.isNotNull("ZLICENSE").or().eq("ZAVAILABLEFORFREE", true);

			return eProductQueryBuilder.query();
		} catch (Exception ex) {
			logger.error("Could not fetch eProduct having license or are available for free: ", ex);
			return null;
		}
	}

	public List<ILPEProduct> fetchAllEProductsWithLicenseOrLoaded() throws PersistenceException {
		return fetchAllEProductsWithLicenseOrLoaded(null);
	}

	public List<ILPEProduct> fetchAllEProductsWithLicenseOrLoaded(ILPEProduct.ProductType[] productTypes) throws PersistenceException {
		try {
			// The NOCASE collation orders titles without regard to letter case.
			Where<ILPEProduct, Integer> eProductQueryBuilder = persistenceManager.getEProductDao().queryBuilder().orderByRaw("ZTITLE COLLATE NOCASE").where();
			eProductQueryBuilder.isNotNull("ZLICENSE");
			// The or(...) call joins the isNotNull clause with the chained loaded-state clause,
			// giving: license present OR fully loaded OR partially loaded.
			eProductQueryBuilder.or(eProductQueryBuilder, eProductQueryBuilder.eq("ZCONTENTSTATE", ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED.getType()).or().eq("ZCONTENTSTATE", ILPBookTypes.ContentState.CONTENT_STATE_PARTIALLY_LOADED.getType()));

			// Null productTypes means no type filter. An empty array is not skipped here and still
			// adds an IN clause, unlike in fetchAllEProductsLoaded.
			if (productTypes != null) {
				Integer[] productTypesInt = new Integer[productTypes.length];
				for (int i = 0; i < productTypes.length; i++) {
					productTypesInt[i] = productTypes[i].getType();
				}
				// and() attaches the type filter to the whole OR group built above.
				eProductQueryBuilder.and().in("ZPRODUCTTYPE", productTypesInt);
			}

			return eProductQueryBuilder.query();
		} catch (Exception ex) {
			logger.error("Could not query eProducts with license state or fully loaded");
			throw new PersistenceException("Could not query eProducts with license state or fully loaded", ex);
		}
	}

	public List<ILPTopicProduct> fetchAllLicensedTopicProductsOfIssueProduct(ILPAbstractProduct issueProduct) {
		try {
			// The licensed eProducts are queried first, and that result list is passed to the IN
			// clause, so each call makes two round trips.
			QueryBuilder<ILPEProduct, Integer> eproductBuilder = getEProductQueryBuilderForIsLicensed();
			Where<ILPTopicProduct, Integer> where = persistenceManager.getTopicProductDao().queryBuilder().where();
			where.eq("ZISSUEPRODUCT", issueProduct.getPk()).and().in("ZEPRODUCT", eproductBuilder.query());

			return where.query();
		} catch (Exception ex) {
			logger.error("Could not get all licensed topic products of issueProduct: " + issueProduct, ex);
			return null;
		}
	}

	public List<ILPExerciseProduct> fetchAllLicensedExerciseProductsOfIssueProduct(ILPAbstractProduct issueProduct) {
		try {
			QueryBuilder<ILPEProduct, Integer> eproductBuilder = getEProductQueryBuilderForIsLicensed();
			Where<ILPExerciseProduct, Integer> where = persistenceManager.getExerciseProductDao().queryBuilder().where();
			where.eq("ZISSUEPRODUCT", issueProduct.getPk()).and().in("ZEPRODUCT", eproductBuilder.query());

			return where.query();
		} catch (Exception ex) {
			logger.error("Could not get all licensed exercise products of issueProduct: " + issueProduct, ex);
			return null;
		}
	}

	public List<ILPAssetProduct> fetchAllLicensedAssetProductsOfIssueProduct(ILPAbstractProduct issueProduct) {
		try {
			QueryBuilder<ILPEProduct, Integer> eproductBuilder = getEProductQueryBuilderForIsLicensed();
			Where<ILPAssetProduct, Integer> where = persistenceManager.getAssetProductDao().queryBuilder().where();
			where.eq("ZISSUEPRODUCT", issueProduct.getPk()).and().in("ZEPRODUCT", eproductBuilder.query());

			return where.query();
		} catch (Exception ex) {
			logger.error("Could not get all licensed asset products of issueProduct: " + issueProduct, ex);
			return null;
		}
	}

	public List<ILPIssueProduct> fetchAllLicensedIssueProductsOfCourseProduct(ILPCourseProduct courseProduct) {
		try {
			QueryBuilder<ILPEProduct, Integer> eproductBuilder = getEProductQueryBuilderForIsLicensed();
			Where<ILPIssueProduct, Integer> where = persistenceManager.getIssueProductDao().queryBuilder().where();
			where.eq("ZCOURSEPRODUCT", courseProduct.getPk()).and().in("ZEPRODUCT", eproductBuilder.query());

			return where.query();
		} catch (Exception ex) {
			logger.error("Could not get all licensed issue products of courseProduct: " + courseProduct, ex);
			return null;
		}
	}

	public List<ILPExerciseProduct> fetchAllLicensedExerciseProductsOfCourseProduct(ILPCourseProduct courseProduct) {
		try {
			QueryBuilder<ILPEProduct, Integer> eproductBuilder = getEProductQueryBuilderForIsLicensed();
			Where<ILPExerciseProduct, Integer> where = persistenceManager.getExerciseProductDao().queryBuilder().where();
			where.eq("ZCOURSEPRODUCT", courseProduct.getPk()).and().in("ZEPRODUCT", eproductBuilder.query());

			return where.query();
		} catch (Exception ex) {
			logger.error("Could not get all licensed exercise products of courseProduct: " + courseProduct, ex);
			return null;
		}
	}

	public List<ILPAssetProduct> fetchAllLicensedAssetProductsOfCourseProduct(ILPCourseProduct courseProduct) {
		try {
			QueryBuilder<ILPEProduct, Integer> eproductBuilder = getEProductQueryBuilderForIsLicensed();
			Where<ILPAssetProduct, Integer> where = persistenceManager.getAssetProductDao().queryBuilder().where();
			where.eq("ZCOURSEPRODUCT", courseProduct.getPk()).and().in("ZEPRODUCT", eproductBuilder.query());

			return where.query();
		} catch (Exception ex) {
			logger.error("Could not get all licensed asset products of courseProduct: " + courseProduct, ex);
			return null;
		}
	}

	public List<ILPIssueProduct> fetchAllIssueWithExcerptByCourseProduct(ILPCourseProduct courseProduct) {
		try {
			Where<ILPIssueProduct, Integer> where = persistenceManager.getIssueProductDao().queryBuilder().where();
			where.eq("ZEXCERPT", true).and().eq("ZCOURSEPRODUCT", courseProduct.getPk());

			return where.query();
		} catch (Exception ex) {
			logger.error("Could not get issue products with excerpt state true for courseProduct: " + courseProduct, ex);
			return null;
		}
	}

	/**
	 * Every eProduct with a non-null ZLICENSE counts as licensed; the state of the license is not
	 * checked.
	 */
	private QueryBuilder<ILPEProduct, Integer> getEProductQueryBuilderForIsLicensed() throws SQLException {
		QueryBuilder<ILPEProduct, Integer> eproductBuilder = persistenceManager.getEProductDao().queryBuilder();
		eproductBuilder.where().isNotNull("ZLICENSE");
		return eproductBuilder;
	}

	public List<ILPEProduct> fetchAllEProductsLoaded() throws PersistenceException {
		return fetchAllEProductsLoaded(null);
	}

	public List<ILPEProduct> fetchAllEProductsLoaded(ILPEProduct.ProductType[] productTypes) throws PersistenceException {
		try {
			Where<ILPEProduct, Integer> eProductQueryBuilder = persistenceManager.getEProductDao().queryBuilder().orderByRaw("ZTITLE COLLATE NOCASE").where();
			// Matches either loaded state; products that are not loaded are excluded.
			eProductQueryBuilder.or(eProductQueryBuilder.eq("ZCONTENTSTATE", ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED.getType()), eProductQueryBuilder.eq("ZCONTENTSTATE", ILPBookTypes.ContentState.CONTENT_STATE_PARTIALLY_LOADED.getType()));

			// Null or empty productTypes both mean no type filter.
			if (productTypes != null && productTypes.length > 0) {
				Integer[] productTypesInt = new Integer[productTypes.length];
				for (int i = 0; i < productTypes.length; i++) {
					productTypesInt[i] = productTypes[i].getType();
				}
				eProductQueryBuilder.and().in("ZPRODUCTTYPE", productTypesInt);
			}

			return eProductQueryBuilder.query();
		} catch (Exception ex) {
			logger.error("Could not query eProducts loaded");
			throw new PersistenceException("Could not query eProducts loaded", ex);
		}
	}

	public List<ILPEProduct> fetchAllEProductsForFreeAndNotLoaded(ILPEProduct.ProductType[] productTypes) throws PersistenceException {
		try {
			Where<ILPEProduct, Integer> eProductQueryBuilder = persistenceManager.getEProductDao().queryBuilder().where();
			// The columns hold the getType() values of the enums, as in the other queries in this class.
			eProductQueryBuilder.eq("ZAVAILABLEFORFREE", true)
					.and().eq("ZCONTENTSTATE", ILPBookTypes.ContentState.CONTENT_STATE_NOT_LOADED.getType());
			if (productTypes != null && productTypes.length > 0) {
				Integer[] productTypesInt = new Integer[productTypes.length];
				for (int i = 0; i < productTypes.length; i++) {
					productTypesInt[i] = productTypes[i].getType();
				}
				eProductQueryBuilder.and().in("ZPRODUCTTYPE", productTypesInt);
			}

			return eProductQueryBuilder.query();
		} catch (Exception ex) {
			logger.error("Could not query courses with unrestricted access and not loaded");
			throw new PersistenceException("Could not query courses with unrestricted access and not loaded", ex);
		}
	}

	public List<ILPEProduct> fetchEProductsLoadedOfMandantId(String mandantId) throws PersistenceException {
		try {
			Where<ILPEProduct, Integer> eProductQueryBuilder = persistenceManager.getEProductDao().queryBuilder().orderByRaw("ZTITLE COLLATE NOCASE").where();
			eProductQueryBuilder.or(eProductQueryBuilder.eq("ZCONTENTSTATE", ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED.getType()), eProductQueryBuilder.eq("ZCONTENTSTATE", ILPBookTypes.ContentState.CONTENT_STATE_PARTIALLY_LOADED.getType()));

			// A null or empty mandantId means no mandant restriction, so every loaded product is
			// returned.
			if (StringUtils.isNotEmpty(mandantId)) {
				QueryBuilder<ILPMandantConfig, Integer> mandantConfigQueryBuilder = getMandantConfigQueryBuilderForMandantId(mandantId);
				// The mandant-config builder is passed as a subquery rather than run on its own,
				// so the whole filter is one SQL statement.
				eProductQueryBuilder.and().in("ZMANDANTCONFIG", mandantConfigQueryBuilder);
			}
			return eProductQueryBuilder.query();
		} catch (Exception ex) {
			logger.error("Could not query courses with license state or fully loaded");
			throw new PersistenceException("Could not query courses with license state or fully loaded", ex);
		}
	}

	public List<ILPEProduct> fetchEProductsLicensedOfMandantId(String mandantId) throws PersistenceException {
		try {
			// Three queries run in turn: mandants by identifier, their configs, then licensed
			// products that belong to those configs.
			Where<ILPMandant, Integer> mandantBuilder = persistenceManager.getMandantDao().queryBuilder().where();
			mandantBuilder.eq("ZMANDANTIDENTIFIER", mandantId);

			Where<ILPMandantConfig, Integer> mandantConfigBuilder = persistenceManager.getMandantConfigDao().queryBuilder().where();
			mandantConfigBuilder.in("ZMANDANT", mandantBuilder.query());

			Where<ILPEProduct, Integer> eProductBuilder = persistenceManager.getEProductDao().queryBuilder().where();
			eProductBuilder.isNotNull("ZLICENSE").and().in("ZMANDANTCONFIG", mandantConfigBuilder.query());

			return eProductBuilder.query();
		} catch (Exception ex) {
			logger.error("Could not query courses with license state or fully loaded");
			throw new PersistenceException("Could not query courses with license state or fully loaded", ex);
		}
	}

	/*
	 * Read-side queries over eProducts, their typed products, mandants, environments and their
	 * configs. Most finders log failures and return null; the pk finders wrap SQLException in
	 * PersistenceException and rethrow. Callers must handle both.
	 */

	/**
	 * Overload chain: each step passes null for the filters it does not take, and null or blank
	 * means "do not filter on this".
	 */
	public List<ILPEProduct> fetchAllEProductsOfMandantId(String selectedMandantId) throws PersistenceException {
		return fetchAllEProductsOfLanguageCode_mandantId(null, selectedMandantId);
	}

	private List<ILPEProduct> fetchAllEProductsOfLanguageCode_mandantId(String languageCode, String selectedMandantId) throws PersistenceException {
		return fetchAllEProductsOfClassification_languageCode_mandantId(null, languageCode, selectedMandantId);
	}

	public List<ILPEProduct> fetchAllEProductsOfClassification_languageCode_mandantId(ILPClassification classification, String languageCode, String selectedMandantId) throws PersistenceException {

		// A null classification becomes an empty list, which the full overload reads as "no
		// classification filter".
		List<ILPClassification> classifications = new ArrayList();
		if (classification != null) classifications.add(classification);

		return fetchAllEProductsOfClassifications_languageCode_mandantId(classifications, languageCode, selectedMandantId);
	}

	public List<ILPEProduct> fetchAllEProductsOfClassifications_languageCode_mandantId(List<ILPClassification> classifications, String languageCode, String selectedMandantId) throws PersistenceException {
		return fetchAllEProductsOfClassifications_languageCode_mandantId_productType(classifications, languageCode, selectedMandantId, null);
	}

	public List<ILPEProduct> fetchAllEProductsOfClassifications_languageCode_mandantId_productType(List<ILPClassification> classifications,
																								   String languageCode, String mandantId, ILPEProduct.ProductType productType) {

		// With no filter of any kind this returns an empty list rather than every product.
		// classifications must not be null, since isEmpty is called on it before the try block.
		if(classifications.isEmpty() && StringHelper.isBlank(languageCode) && StringHelper.isBlank(mandantId) && productType == null) return new ArrayList();

		try {
			QueryBuilder<ILPEProduct, Integer> eProductQueryBuilder = persistenceManager.getEProductDao().queryBuilder();
			// Titles are sorted case-insensitively with a raw clause, because orderBy alone would
			// sort by the column's default collation.
			eProductQueryBuilder.orderByRaw("ZTITLE COLLATE NOCASE");
			Where<ILPEProduct, Integer> where = eProductQueryBuilder.where();

			// set once a condition has been added, so the next one is joined with and()
			boolean differentWhere = false;
			if (StringUtils.isNotBlank(mandantId)) {
				QueryBuilder mantandConfigQueryBuilder = getMandantConfigQueryBuilderForMandantId(mandantId);

				where.in("ZMANDANTCONFIG", mantandConfigQueryBuilder.query());
				differentWhere = true;
			}

			if(StringUtils.isNotBlank(languageCode)) {
				if(differentWhere) where.and();
				where.eq("ZLANGUAGECODE", languageCode);
				differentWhere = true;
			}

			if(productType != null) {
				if(differentWhere) where.and();
				where.eq("ZPRODUCTTYPE", productType.getType());
				differentWhere = true;
			}

			// allPks stays null when no classifications are given, and then no pk filter is added.
			// Products from several classifications are added to one list, so the filter is a
			// union: a product in any given classification matches. A product in two
			// classifications appears twice, which IN tolerates.
			List<Integer> allPks = null;
			for(ILPClassification classification : classifications) {
				List<ILPEProduct> eProducts = persistenceManager.lookupEProductsForClassification(classification);

				if (allPks != null) {
					for (ILPEProduct eProduct : eProducts) {
						allPks.add(eProduct.getPk());
					}
				}
				else {
					allPks = new ArrayList(eProducts.size());
					for(ILPEProduct eProduct : eProducts) {
						allPks.add(eProduct.getPk());
					}
				}

			}

			// If the given classifications match no products at all, allPks is empty and no pk
			// filter is added. The result is then narrowed only by mandant, language and type.
			if(allPks != null && allPks.isEmpty() == false) {
				if(differentWhere) where.and();

				where.in("Z_PK", allPks);
			}

			return where.query();

		}
		catch (Exception ex) {
			String message = "Could not query eProducts of mandant: " + mandantId + ". " + ex.getMessage();
			logger.error(message, ex);
		}

		return new ArrayList();
	}

	/**
	 * Unlike the public list finders, this throws PersistenceException on failure, with the
	 * message formatted across lines. Results are ordered by product reference, ascending.
	 */
	private List<ILPEProduct> fetchEProductsWithLanguageCode(String languageCode) throws PersistenceException {
		try {
			QueryBuilder<ILPEProduct, Integer> eProductQueryBuilder = persistenceManager.getEProductDao().queryBuilder();
			eProductQueryBuilder.orderBy("ZPRODUCTREFERENCE", true);
			Where<ILPEProduct, Integer> where = eProductQueryBuilder.where();
			where.eq("ZLANGUAGECODE", languageCode);

			return where.query();
		} catch (SQLException e) {
			String errorMessage = "Could not get eProducts with languageCode: " + languageCode;
			errorMessage = ExceptionFormatter.formatMultiLine(errorMessage, e);
			logger.error(errorMessage, e);

			throw new PersistenceException(errorMessage, e);
		}
	}

	/**
	 * Keeps only course products, in the order of the input list. The list is sized for the worst
	 * case where every eProduct is a course product.
	 */
	public List<ILPCourseProduct> extractCourseProductsFromEProducts(List<ILPEProduct> eProducts) {

		List<ILPCourseProduct> courseProducts = new ArrayList(eProducts.size());

		for (ILPEProduct eProduct : eProducts) {
			if (eProduct.isCourseProduct()) {
				courseProducts.add(eProduct.getCourseProduct());
			}
		}
		return courseProducts;
	}

	/**
	 * Returns null, not an empty list, when the query fails. Only eProducts with a license and the
	 * course product type are considered.
	 */
	public List<ILPCourseProduct> fetchAllCourseProductsHavingLicense() {
		List<ILPCourseProduct> courseProducts = null;
		try {
			QueryBuilder<ILPEProduct, Integer> eProductQueryBuilder = persistenceManager.getEProductDao().queryBuilder();
			Where<ILPEProduct, Integer> eProductWhere = eProductQueryBuilder.where();
			eProductWhere.isNotNull("ZLICENSE")
					.and().eq("ZPRODUCTTYPE", ILPEProduct.ProductType.PRODUCT_TYPE_COURSE_PRODUCT.getType());

			List<ILPEProduct> eProducts = eProductWhere.query();

			courseProducts = extractCourseProductsFromEProducts(eProducts);
		} catch (Exception e) {
			String errorMessage = "Could not fetch eProduct having license";
			logger.error(errorMessage, e);
		}

		return courseProducts;
	}

	/**
	 * This is done in two steps: first the eProducts of the mandant config, then the course
	 * products pointing at one of them. Returns null on failure.
	 */
	public List<ILPCourseProduct> fetchAllCourseProductsOfMandantConfig(ILPMandantConfig mandantConfig) {
		List<ILPCourseProduct> courseProducts = null;
		try {
			QueryBuilder<ILPCourseProduct, Integer> courseProductQueryBuilder = persistenceManager.getCourseProductDao().queryBuilder();
			Where<ILPCourseProduct, Integer> courseProductWhere = courseProductQueryBuilder.where();

			QueryBuilder<ILPEProduct, Integer> eProductQueryBuilder = persistenceManager.getEProductDao().queryBuilder();
			Where<ILPEProduct, Integer> eProductWhere = eProductQueryBuilder.where();
			// The match is on the config's pk, so mandantConfig must not be null. A null config
			// throws inside the try block and yields null.
			eProductWhere.eq("ZMANDANTCONFIG", mandantConfig.getPk());

			courseProductWhere.in("ZEPRODUCT", eProductWhere.query());

			courseProducts = courseProductWhere.query();

		} catch (Exception e) {
			String errorMessage = "Could not fetch all course products of mandant config";
			logger.error(errorMessage, e);
		}

		return courseProducts;
	}

	public List<ILPCourseProduct> fetchAllUnsynchronizedAndInstalledCourseProducts() {
		List<ILPCourseProduct> courseProducts = null;

		Dao<ILPCourseProduct, Integer> courseProductDao = persistenceManager.getCourseProductDao();
		QueryBuilder<ILPCourseProduct, Integer> courseProductQueryBuilder = courseProductDao.queryBuilder();
		Where<ILPCourseProduct, Integer> courseProductWhere = courseProductQueryBuilder.where();

		try {
			// Installed means a current version is set. Unsynchronized means it differs from the
			// latest version column. In SQL, a row whose latest version is NULL fails the ne test
			// and is left out.
			courseProductWhere.isNotNull("ZCONFIGCURRENTVERSION").and().ne("ZCONFIGCURRENTVERSION", new ColumnArg("ZCONFIGLATESTVERSION"));

			courseProducts = courseProductWhere.query();
		} catch (SQLException e) {
			String errorMessage = "Could not fetch all unsynchronized and installed course products. ";
			logger.error(errorMessage, e);
		}

		return courseProducts;
	}

	/**
	 * Returns null on failure; an empty result means nothing under this config needs an image
	 * sync.
	 */
	public List<ILPCourseProduct> fetchAllUnsynchronizedCourseProductsOfMandantConfig(ILPMandantConfig mandantConfig) {
		List<ILPCourseProduct> courseProducts = null;
		try {
			QueryBuilder<ILPCourseProduct, Integer> courseProductQueryBuilder = persistenceManager.getCourseProductDao().queryBuilder();
			Where<ILPCourseProduct, Integer> courseProductWhere = courseProductQueryBuilder.where();

			QueryBuilder<ILPEProduct, Integer> eProductQueryBuilder = persistenceManager.getEProductDao().queryBuilder();
			Where<ILPEProduct, Integer> eProductWhere = eProductQueryBuilder.where();
			eProductWhere.eq("ZMANDANTCONFIG", mandantConfig.getPk());

			QueryBuilder<ILPImageZipDescriptor, Integer> imageZipDescriptorQueryBuilder = persistenceManager.getImageZipDescriptorDao().queryBuilder();
			Where<ILPImageZipDescriptor, Integer> imageZipDescriptorWhere = imageZipDescriptorQueryBuilder.where();
			// An image zip counts as unsynchronized when nothing is installed (current version
			// null) or when the installed version differs from the latest. ColumnArg makes this a
			// column-to-column comparison, not a comparison with a literal.
			imageZipDescriptorWhere.isNull("ZIMAGESZIPCURRENTVERSION").or().ne("ZIMAGESZIPCURRENTVERSION", new ColumnArg("ZIMAGESZIPLATESTVERSION"));

			// The trailing and() joins this IN clause to the next one. Both must stay in this
			// order so the query keeps only course products of this mandant config whose image zip
			// also needs syncing.
			courseProductWhere.in("ZEPRODUCT", eProductWhere.query()).and();
			courseProductWhere.in("ZIMAGEZIPDESCRIPTOR", imageZipDescriptorWhere.query());

			courseProducts = courseProductWhere.query();
		} catch (Exception e) {
			String errorMessage = "Could not fetch all unsychronized courseProducts";
			logger.error(errorMessage, e);
		}

		return courseProducts;
	}

	/**
	 * Both identifier and reference must match. When several rows match, firstObjectWithWarning
	 * decides which one is returned.
	 */
	public ILPCourseProduct fetchCourseProductByCourseIdReference(String courseIdentifier, String courseReference) {
		ILPCourseProduct courseProduct = null;
		try {
			Dao<ILPCourseProduct, Integer> courseProductDao = persistenceManager.getCourseProductDao();
			QueryBuilder<ILPCourseProduct, Integer> courseProductQueryBuilder = courseProductDao.queryBuilder();
			Where<ILPCourseProduct, Integer> courseProductWhere = courseProductQueryBuilder.where();
			courseProductWhere.eq("ZCOURSEIDENTIFIER", courseIdentifier);
			courseProductWhere.and().eq("ZCOURSEREFERENCE", courseReference);

			List<ILPCourseProduct> courseProducts = courseProductWhere.query();
			courseProduct = firstObjectWithWarning(courseProducts);
		} catch (Exception e) {
			String errorsMessage = "Could not fetch courseProduct by course reference: " + courseReference;
			logger.error(errorsMessage, e);
		}

		return courseProduct;
	}

	/**
	 * The typed-product finders below all look up by the eProduct's pk. A null eProduct throws
	 * inside the try block, which is logged, and null is returned.
	 */
	public ILPCourseProduct fetchCourseProductWithEProduct(ILPEProduct eProduct) {
		ILPCourseProduct courseProduct = null;
		try {
			QueryBuilder<ILPCourseProduct, Integer> courseProductQueryBuilder = persistenceManager.getCourseProductDao().queryBuilder();
			Where<ILPCourseProduct, Integer> courseProductWhere = courseProductQueryBuilder.where();

			courseProductWhere.eq("ZEPRODUCT", eProduct.getPk());

			List<ILPCourseProduct> courseProducts = courseProductWhere.query();
			courseProduct = firstObjectWithWarning(courseProducts);
		} catch (Exception e) {
			String errorsMessage = "Could not fetch courseProduct by eProduct: " + eProduct;
			logger.error(errorsMessage, e);
		}

		return courseProduct;
	}

	public ILPIssueProduct fetchIssueProductWithEProduct(ILPEProduct eProduct) {
		ILPIssueProduct issueProduct = null;
		try {
			QueryBuilder<ILPIssueProduct, Integer> issueProductQueryBuilder = persistenceManager.getIssueProductDao().queryBuilder();
			Where<ILPIssueProduct, Integer> issueProductWhere = issueProductQueryBuilder.where();

			issueProductWhere.eq("ZEPRODUCT", eProduct.getPk());

			List<ILPIssueProduct> issueProducts = issueProductWhere.query();
			issueProduct = firstObjectWithWarning(issueProducts);
		} catch (Exception e) {
			String errorsMessage = "Could not fetch issueProduct by eProduct: " + eProduct;
			logger.error(errorsMessage, e);
		}

		return issueProduct;
	}

	public ILPTopicProduct fetchTopicProductWithEProduct(ILPEProduct eProduct) {
		ILPTopicProduct topicProduct = null;
		try {
			QueryBuilder<ILPTopicProduct, Integer> issueProductQueryBuilder = persistenceManager.getTopicProductDao().queryBuilder();
			Where<ILPTopicProduct, Integer> topicProductWhere = issueProductQueryBuilder.where();

			topicProductWhere.eq("ZEPRODUCT", eProduct.getPk());

			List<ILPTopicProduct> topicProducts = topicProductWhere.query();
			topicProduct = firstObjectWithWarning(topicProducts);
		} catch (Exception e) {
			String errorsMessage = "Could not fetch topicProduct by eProduct: " + eProduct;
			logger.error(errorsMessage, e);
		}

		return topicProduct;
	}

	public ILPExerciseProduct fetchExerciseProductWithEProduct(ILPEProduct eProduct) {
		ILPExerciseProduct exerciseProduct = null;
		try {
			QueryBuilder<ILPExerciseProduct, Integer> exerciseProductQueryBuilder = persistenceManager.getExerciseProductDao().queryBuilder();

			Where<ILPExerciseProduct, Integer> exerciseProductWhere = exerciseProductQueryBuilder.where();

			exerciseProductWhere.eq("ZEPRODUCT", eProduct.getPk());

			List<ILPExerciseProduct> exerciseProducts = exerciseProductWhere.query();
			exerciseProduct = firstObjectWithWarning(exerciseProducts);
		} catch (Exception e) {
			String errorsMessage = "Could not fetch exerciseProduct by eProduct: " + eProduct;
			logger.error(errorsMessage, e);
		}

		return exerciseProduct;
	}

	public ILPAssetProduct fetchAssetProductWithEProduct(ILPEProduct eProduct) {
		ILPAssetProduct assetProduct = null;
		try {
			QueryBuilder<ILPAssetProduct, Integer> assetProductQueryBuilder = persistenceManager.getAssetProductDao().queryBuilder();
			Where<ILPAssetProduct, Integer> assetProductWhere = assetProductQueryBuilder.where();

			assetProductWhere.eq("ZEPRODUCT", eProduct.getPk());

			List<ILPAssetProduct> assetProducts = assetProductWhere.query();
			assetProduct = firstObjectWithWarning(assetProducts);
		} catch (Exception e) {
			String errorsMessage = "Could not fetch assetProduct by eProduct: " + eProduct;
			logger.error(errorsMessage, e);
		}

		return assetProduct;
	}

	public ILPPermissionProduct fetchPermissionProductWithEProduct(ILPEProduct eProduct) {
		ILPPermissionProduct permissionProduct = null;
		try {
			QueryBuilder<ILPPermissionProduct, Integer> permissionProductQueryBuilder = persistenceManager.getPermissionProductDao().queryBuilder();
			Where<ILPPermissionProduct, Integer> permissionProductWhere = permissionProductQueryBuilder.where();

			permissionProductWhere.eq("ZEPRODUCT", eProduct.getPk());

			List<ILPPermissionProduct> permissionProducts = permissionProductWhere.query();
			permissionProduct = firstObjectWithWarning(permissionProducts);
		} catch (Exception e) {
			String errorsMessage = "Could not fetch permissionProduct by eProduct: " + eProduct;
			logger.error(errorsMessage, e);
		}

		return permissionProduct;
	}

	/**
	 * The match is on the license pk; a null license is logged and gives null.
	 */
	public ILPEProduct fetchEProductWithLicense(ILPLicense license) {
		ILPEProduct eProduct = null;
		try {
			QueryBuilder<ILPEProduct, Integer> eProductQueryBuilder = persistenceManager.getEProductDao().queryBuilder();
			Where<ILPEProduct, Integer> eProductWhere = eProductQueryBuilder.where();

			eProductWhere.eq("ZLICENSE", license.getPk());

			List<ILPEProduct> eProducts = eProductWhere.query();
			eProduct = firstObjectWithWarning(eProducts);
		} catch (Exception e) {
			String errorsMessage = "Could not fetch eProduct by license: " + license;
			logger.error(errorsMessage, e);
		}

		return eProduct;
	}

	/**
	 * queryForId returns null when no row has this pk. Only a database error is turned into a
	 * PersistenceException.
	 */
	public ILPCourseProduct fetchCourseProductWithPk(int courseProduktPk) throws PersistenceException {
		try {
			ILPCourseProduct courseProduct = persistenceManager.getCourseProductDao().queryForId(courseProduktPk);
			return courseProduct;
		} catch (SQLException e) {
			String errorMessage = "Could not get courseProduct with pk: " + courseProduktPk;
			errorMessage = ExceptionFormatter.formatMultiLine(errorMessage, e);
			logger.error(errorMessage, e);

			throw new PersistenceException(errorMessage, e);
		}
	}

	public ILPIssueProduct fetchIssueProductWithPk(int issueProductPk) throws PersistenceException {
		try {
			ILPIssueProduct issueProduct = persistenceManager.getIssueProductDao().queryForId(issueProductPk);
			return issueProduct;
		} catch (SQLException e) {
			String errorMessage = "Could not get issueProduct with pk: " + issueProductPk;
			errorMessage = ExceptionFormatter.formatMultiLine(errorMessage, e);
			logger.error(errorMessage, e);

			throw new PersistenceException(errorMessage, e);
		}
	}

	public ILPEProduct fetchEProductWithPk(int eProduktPk) throws PersistenceException {
		try {
			ILPEProduct eProduct = persistenceManager.getEProductDao().queryForId(eProduktPk);
			return eProduct;
		} catch (SQLException e) {
			String errorMessage = "Could not get eProduct with pk: " + eProduktPk;
			errorMessage = ExceptionFormatter.formatMultiLine(errorMessage, e);
			logger.error(errorMessage, e);

			throw new PersistenceException(errorMessage, e);
		}
	}

	/**
	 * The input is split on commas with no trimming, so " 12" or an empty entry fails
	 * Integer.valueOf and is logged and skipped. For example, "3,,7" fetches pks 3 and 7 and logs
	 * one failure. Blank input gives an empty list. Order and duplicates are kept, and each pk is
	 * a separate query.
	 */
	public List<ILPCourseProduct> courseProductsFromPKList(String csvPKs) {
		List<String> courseProduktPKs = new ArrayList<>();

		if (StringUtils.isNotBlank(csvPKs)) courseProduktPKs = Arrays.asList(csvPKs.split(","));

		List<ILPCourseProduct> courseProducts = new ArrayList<>();
		for (String courseProduktPk : courseProduktPKs) {
			try {
				int pk = Integer.valueOf(courseProduktPk);
				ILPCourseProduct courseProduct = fetchCourseProductWithPk(pk);
				// A pk with no row is logged and left out, so the result can be shorter than the
				// input.
				if (courseProduct != null) {
					courseProducts.add(courseProduct);
				} else {
					logger.error("Invalid courseProduktPk: " + pk + ". Nothing found in database.");
				}
			} catch (Exception e) {
				logger.error("Could not fetch course with pk: " + courseProduktPk, e);
			}
		}

		return courseProducts;
	}

	public List<ILPIssueProduct> issueProductsFromPKList(String csvPKs) {
		List<String> issueProduktPKs = new ArrayList<>();

		if (StringUtils.isNotBlank(csvPKs)) issueProduktPKs = Arrays.asList(csvPKs.split(","));

		List<ILPIssueProduct> issueProducts = new ArrayList<>();
		for (String issueProduktPk : issueProduktPKs) {
			try {
				int pk = Integer.valueOf(issueProduktPk);
				ILPIssueProduct issueProduct = fetchIssueProductWithPk(pk);
				// Unlike the course and eProduct variants, there is no null check here, so a pk
				// with no row adds null to the list.
				issueProducts.add(issueProduct);
			} catch (Exception e) {
				logger.error("Could not fetch issue with pk: " + issueProduktPk, e);
			}
		}

		return issueProducts;
	}

	public List<ILPEProduct> eProductsFromPKList(String csvPKs) {
		List<String> eProductPKs = new ArrayList<>();

		if (StringUtils.isNotBlank(csvPKs)) eProductPKs = Arrays.asList(csvPKs.split(","));

		List<ILPEProduct> eProducts = new ArrayList<>();
		for (String eProductPk : eProductPKs) {
			try {
				int pk = Integer.valueOf(eProductPk);
				ILPEProduct eProduct = fetchEProductWithPk(pk);
				if (eProduct != null) {
					// Each found eProduct is refreshed before it is returned.
					ILPPersistenceManager.instance().refreshEProduct(eProduct);
					eProducts.add(eProduct);
				} else {
					logger.error("Invalid eProduktPk: " + pk + ". Nothing found in database.");
				}
			} catch (Exception e) {
				logger.error("Could not fetch eProduct with pk: " + eProductPk, e);
			}
		}

		return eProducts;
	}

	public ILPCourseSeries fetchCourseSeriesByCourseIdentifier(String courseIdentifier) {
		ILPCourseSeries courseSeries = null;
		try {
			Dao<ILPCourseSeries, Integer> courseDao = persistenceManager.getCourseSeriesDao();
			QueryBuilder<ILPCourseSeries, Integer> courseQueryBuilder = courseDao.queryBuilder();
			Where<ILPCourseSeries, Integer> courseWhere = courseQueryBuilder.where();
			courseWhere.eq("ZCOURSEIDENTIFIER", courseIdentifier);

			List<ILPCourseSeries> courses = courseWhere.query();
			courseSeries = firstObjectWithWarning(courses);
		} catch (Exception e) {
			String errorsMessage = "Could not ferch course series by identifier: " + courseIdentifier;
			logger.error(errorsMessage, e);
		}

		return courseSeries;
	}

	public ILPEnvironment fetchEnvironmentByFileReference(String fileReference) {
		ILPEnvironment environment = null;
		try {
			Dao<ILPEnvironment, Integer> environmentDao = persistenceManager.getEnvironmentDao();
			QueryBuilder<ILPEnvironment, Integer> environmentQueryBuilder = environmentDao.queryBuilder();
			Where<ILPEnvironment, Integer> environmentWhere = environmentQueryBuilder.where();

			environmentWhere.eq("ZFILEREFERENCE", fileReference);

			List<ILPEnvironment> environments = environmentWhere.query();
			environment = firstObjectWithWarning(environments);
		} catch (Exception e) {
			String errorsMessage = "Could not fetch environment by fileReference: " + fileReference;
			logger.error(errorsMessage, e);
		}

		return environment;
	}

	public ILPEnvironmentConfig fetchEnvironmentConfigByFileReference(String fileReference) {
		ILPEnvironmentConfig environmentConfig = null;
		try {
			Dao<ILPEnvironmentConfig, Integer> environmentConfigDao = persistenceManager.getEnvironmentConfigDao();
			QueryBuilder<ILPEnvironmentConfig, Integer> environmentConfigQueryBuilder = environmentConfigDao.queryBuilder();
			Where<ILPEnvironmentConfig, Integer> environmentConfigWhere = environmentConfigQueryBuilder.where();

			environmentConfigWhere.eq("ZFILEREFERENCE", fileReference);

			List<ILPEnvironmentConfig> environmentConfigs = environmentConfigWhere.query();
			environmentConfig = firstObjectWithWarning(environmentConfigs);
		} catch (Exception e) {
			String errorsMessage = "Could not fetch environment config by fileReference: " + fileReference;
			logger.error(errorsMessage, e);
		}

		return environmentConfig;
	}

	public List<ILPEnvironmentConfig> fetchAllEnvironmentConfigs(boolean onlyUnsynchronized) {
		List<ILPEnvironmentConfig> environmentConfigs = null;

		try {
			Dao<ILPEnvironmentConfig, Integer> environmentConfigDao = persistenceManager.getEnvironmentConfigDao();
			QueryBuilder<ILPEnvironmentConfig, Integer> environmentConfigQueryBuilder = environmentConfigDao.queryBuilder();
			Where<ILPEnvironmentConfig, Integer> environmentConfigQueryBuilderWhere = environmentConfigQueryBuilder.where();

			// Unsynchronized means never installed or not at the latest version. Without the flag,
			// every installed config is returned, whatever its version.
			if (onlyUnsynchronized)
				environmentConfigQueryBuilderWhere.isNull("ZCURRENTVERSION").or().ne("ZCURRENTVERSION", new ColumnArg("ZLATESTVERSION"));
			else environmentConfigQueryBuilderWhere.isNotNull("ZCURRENTVERSION");

			environmentConfigs = environmentConfigQueryBuilderWhere.query();
		} catch (Exception e) {
			String errorMessage = "Could not fetch all unsynchronized environment configs. ";
			logger.error(errorMessage, e);
		}

		return environmentConfigs;
	}

	public ILPMandant fetchMandantByIdentifier(String mandantIdentifier) {
		// A blank identifier falls back to the default mandant instead of querying.
		if (StringUtils.isBlank(mandantIdentifier)) return fetchDefaultMandant();


		ILPMandant mandant = null;
		try {
			QueryBuilder<ILPMandant, Integer> mandantQueryBuilder = persistenceManager.getMandantDao().queryBuilder();
			Where<ILPMandant, Integer> mandantWhere = mandantQueryBuilder.where();
			mandantWhere.eq("ZMANDANTIDENTIFIER", mandantIdentifier);

			List<ILPMandant> mandants = mandantWhere.query();
			mandant = firstObjectWithWarning(mandants);
		} catch (Exception e) {
			String errorsMessage = "Could not fetch mandant by mandantIdentifier: " + mandantIdentifier;
			logger.error(errorsMessage, e);
		}

		return mandant;
	}

	/**
	 * Matches the same ZMANDANTIDENTIFIER column as fetchMandantByIdentifier, but without the
	 * blank-identifier fallback.
	 */
	public ILPMandant fetchMandantByMandantId(String mandantId) {
		ILPMandant mandant = null;
		try {
			QueryBuilder<ILPMandant, Integer> mandantQueryBuilder = persistenceManager.getMandantDao().queryBuilder();
			Where<ILPMandant, Integer> mandantWhere = mandantQueryBuilder.where();
			mandantWhere.eq("ZMANDANTIDENTIFIER", mandantId);

			List<ILPMandant> mandants = mandantWhere.query();
			mandant = firstObjectWithWarning(mandants);
		} catch (Exception e) {
			String errorsMessage = "Could not fetch mandant by mandantId: " + mandantId;
			logger.error(errorsMessage, e);
		}

		return mandant;
	}

	public List<ILPMandant> fetchMandantsByMandantIds(List<String> mandantIds) {
		List<ILPMandant> mandants = null;
		try {
			QueryBuilder<ILPMandant, Integer> mandantQueryBuilder = persistenceManager.getMandantDao().queryBuilder();
			Where<ILPMandant, Integer> mandantWhere = mandantQueryBuilder.where();
			// One IN query for all ids; ids with no mandant are simply absent from the result.
			mandantWhere.in("ZMANDANTIDENTIFIER", mandantIds);

			mandants = mandantWhere.query();
		} catch (Exception e) {
			String errorMessage = "Could not fetch mandants by mandantIds: " + mandantIds;
			logger.error(errorMessage, e);
		}

		return mandants;
	}

	public List<ILPMandant> fetchAllMandantsWithImages(boolean onlyUnsynchronized) {
		List<ILPMandant> mandants = null;
		try {
			QueryBuilder<ILPMandant, Integer> mandantQueryBuilder = persistenceManager.getMandantDao().queryBuilder();
			Where<ILPMandant, Integer> mandantQueryBuilderWhere = mandantQueryBuilder.where();

			QueryBuilder<ILPImageZipDescriptor, Integer> imageZipDescriptorQueryBuilder = persistenceManager.getImageZipDescriptorDao().queryBuilder();
			Where<ILPImageZipDescriptor, Integer> imageZipDescriptorQueryBuilderWhere = imageZipDescriptorQueryBuilder.where();

			// With onlyUnsynchronized, a mandant is kept when its image zip is missing or
			// outdated. Otherwise it is kept when any image zip version is installed.
			if (onlyUnsynchronized)
				imageZipDescriptorQueryBuilderWhere.isNull("ZIMAGESZIPCURRENTVERSION").or().ne("ZIMAGESZIPCURRENTVERSION", new ColumnArg("ZIMAGESZIPLATESTVERSION"));
			else
				imageZipDescriptorQueryBuilderWhere.isNotNull("ZIMAGESZIPCURRENTVERSION");

			mandantQueryBuilderWhere.in("ZIMAGEZIPDESCRIPTOR", imageZipDescriptorQueryBuilderWhere.query());
			mandants = mandantQueryBuilderWhere.query();
		} catch (Exception e) {
			String errorsMessage = "Could not fetch all unsynchroized mandants. ";
			logger.error(errorsMessage, e);
		}

		return mandants;
	}

	public List<ILPAgent> fetchAllAgentsWithImages(boolean onlyUnsynchronized) {
		List<ILPAgent> agents = null;
		try {
			QueryBuilder<ILPAgent, Integer> agentQueryBuilder = persistenceManager.getAgentDao().queryBuilder();
			Where<ILPAgent, Integer> agentQueryBuilderWhere = agentQueryBuilder.where();

			QueryBuilder<ILPImageZipDescriptor, Integer> imageZipDescriptorQueryBuilder = persistenceManager.getImageZipDescriptorDao().queryBuilder();
			Where<ILPImageZipDescriptor, Integer> imageDescriptorQueryBuilderWhere = imageZipDescriptorQueryBuilder.where();

			// An agent is kept when its image zip has no installed version or when the installed
			// version differs from the latest.
			imageDescriptorQueryBuilderWhere.isNull("ZIMAGESZIPCURRENTVERSION")
					.or().ne("ZIMAGESZIPCURRENTVERSION", new ColumnArg("ZIMAGESZIPLATESTVERSION"));

			agentQueryBuilderWhere.in("ZIMAGEZIPDESCRIPTOR", imageDescriptorQueryBuilderWhere.query());
			agents = agentQueryBuilderWhere.query();
		} catch (Exception e) {
			String errorsMessage = "Could not fetch all unsynchroized agents. ";
			logger.error(errorsMessage, e);
		}

		return agents;
	}

	public ILPMandant fetchDefaultMandant() {
		ILPMandant defaultMandant = null;
		try {
			ApplicationConfig applicationConfig = ApplicationConfig.instance();

			String defaultMandantIdentifier = applicationConfig.getString("ILPBase.ticketing.mandant.default");
			// The configured default identifier is tried first. If it is unset or matches nothing,
			// the first mandant row is used.
			if (StringUtils.isNotEmpty(defaultMandantIdentifier)) {
				defaultMandant = fetchMandantByIdentifier(defaultMandantIdentifier);
			}

			if (defaultMandant == null) {
				QueryBuilder<ILPMandant, Integer> mandantQueryBuilder = persistenceManager.getMandantDao().queryBuilder();
				// No ordering is set, so the row returned is whichever the database yields first.
				defaultMandant = mandantQueryBuilder.queryForFirst();
			}
		} catch (Exception e) {
			String errorsMessage = "Could not fetch default mandant.";
			logger.error(errorsMessage);
		}

		return defaultMandant;
	}

	public List<ILPMandant> fetchAllMandants() {
		List<ILPMandant> allMandants = null;
		try {
			QueryBuilder<ILPMandant, Integer> mandantQueryBuilder = persistenceManager.getMandantDao().queryBuilder();
			// Grouping by identifier returns one mandant per identifier even when several rows
			// share it.
			mandantQueryBuilder.groupBy("ZMANDANTIDENTIFIER");
			allMandants = mandantQueryBuilder.query();
		} catch (Exception e) {
			String errorsMessage = "Could not fetch default mandant.";
			logger.error(errorsMessage);
		}

		return allMandants;
	}

	public ILPMandantConfig fetchMandantConfigByFileReference(String mandantConfigReference) {
		// Only null is rejected; an empty string is still queried.
		if (mandantConfigReference == null) {
			logger.error("Empty mandantConfigReference");
			return null;
		}

		ILPMandantConfig mandantConfig = null;
		try {
			Dao<ILPMandantConfig, Integer> mandantConfigDao = persistenceManager.getMandantConfigDao();
			QueryBuilder<ILPMandantConfig, Integer> mandantConfigQueryBuilder = mandantConfigDao.queryBuilder();
			Where<ILPMandantConfig, Integer> mandantConfigWhere = mandantConfigQueryBuilder.where();

			mandantConfigWhere.eq("ZFILEREFERENCE", mandantConfigReference);

			List<ILPMandantConfig> mandantConfigs = mandantConfigWhere.query();
			mandantConfig = firstObjectWithWarning(mandantConfigs);
		} catch (Exception e) {
			String errorsMessage = "Could not fetch mandantConfig by fileReference: " + mandantConfigReference;
			logger.error(errorsMessage, e);
		}

		return mandantConfig;
	}

	public List<ILPMandantConfig> fetchAllMandantConfigs(boolean onlyUnsynchronized, boolean preload) {
		List<ILPMandantConfig> mandantConfigs = null;

		try {
			Dao<ILPMandantConfig, Integer> mandantConfigDao = persistenceManager.getMandantConfigDao();
			QueryBuilder<ILPMandantConfig, Integer> mandantConfigQueryBuilder = mandantConfigDao.queryBuilder();
			Where<ILPMandantConfig, Integer> mandantConfigQueryBuilderWhere = mandantConfigQueryBuilder.where();

			// This reads as ZPRELOAD = preload OR the following clause. So with
			// onlyUnsynchronized, the result is every config with the given preload flag, plus
			// every config whose current version differs from its latest, whatever its preload
			// flag.
			mandantConfigQueryBuilderWhere.eq("ZPRELOAD", preload);

			if (onlyUnsynchronized)
				mandantConfigQueryBuilderWhere.or().ne("ZCURRENTVERSION", new ColumnArg("ZLATESTVERSION"));
			else mandantConfigQueryBuilderWhere.or().isNotNull("ZCURRENTVERSION");

			mandantConfigs = mandantConfigQueryBuilderWhere.query();
		} catch (Exception e) {
			String errorMessage = "Could not fetch all unsynchronized mandantConfigs.";
			logger.error(errorMessage, e);
		}

		return mandantConfigs;
	}


	/**
	 * Sets the current version to null only on rows that have one. The returned count is the
	 * number of rows that were installed before the call. SQLException is passed to the caller
	 * rather than logged.
	 */
	public Integer updateAllMandantConfigsCurrentVersionToNull() throws SQLException {
		Dao<ILPMandantConfig, Integer> mandantConfigDao = persistenceManager.getMandantConfigDao();
		UpdateBuilder<ILPMandantConfig, Integer> mandantConfigUpdateBuilder = mandantConfigDao.updateBuilder();
		mandantConfigUpdateBuilder.updateColumnValue("ZCURRENTVERSION", null);

		Where<ILPMandantConfig, Integer> mandantConfigQueryBuilderWhere = mandantConfigUpdateBuilder.where();
		mandantConfigQueryBuilderWhere.isNotNull("ZCURRENTVERSION");

		return mandantConfigUpdateBuilder.update();
	}

	/*
	 * Query helpers over the ORMLite DAOs for mandant configs, type and permission definitions,
	 * licenses and course content products. Methods that catch Exception log the failure and return
	 * null rather than an empty list, so callers must check for null.
	 */

	public List<ILPMandantConfig> fetchAllUnsynchronizedMandantConfigsByMandant(ILPMandant mandant) {
		try {
			// Both the null check and the column comparison are needed: in SQL, ZCURRENTVERSION <>
			// ZLATESTVERSION is never true when ZCURRENTVERSION is NULL, so configs that were
			// never synced would otherwise be missed. ColumnArg compares the two columns of the
			// same row, not the column against a string.
			Where<ILPMandantConfig, Integer> where = persistenceManager.getMandantConfigDao().queryBuilder().where();
			where.isNull("ZCURRENTVERSION")
					.or()
					.ne("ZCURRENTVERSION", new ColumnArg("ZLATESTVERSION"))
					.and()
					.eq("ZMANDANT", mandant.getPk());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch all unsynchronized mandantConfigs.", e);
			return null;
		}
	}

	private QueryBuilder<ILPMandantConfig, Integer> getMandantConfigQueryBuilderForMandantId(String mandantIdentifier) throws PersistenceException {
		QueryBuilder<ILPMandantConfig, Integer> builder = persistenceManager.getMandantConfigDao().queryBuilder();
		// Selecting only Z_PK lets the returned builder be used as an in() subquery. The mandant
		// part is itself a subquery on ZMANDANTIDENTIFIER, so the mandant is resolved by
		// identifier inside the database.
		builder.selectColumns("Z_PK");
		QueryBuilder<ILPMandant, Integer> mandantBuilder = persistenceManager.getMandantDao().queryBuilder();
		try {
			mandantBuilder.selectColumns("Z_PK");
			mandantBuilder.where().eq("ZMANDANTIDENTIFIER", mandantIdentifier);
			builder.where().in("ZMANDANT", mandantBuilder);
		} catch (SQLException e) {
			logger.error("Could not query for mandantId: " + mandantIdentifier, e);
			// SQLException is wrapped so callers deal only with PersistenceException.
			throw new PersistenceException(e);
		}
		return builder;
	}

	public ILPAssetTypeDefinition fetchAssetTypeDefinitonByIdentifier(String identifier) {
		try {
			Where<ILPAssetTypeDefinition, Integer> where = persistenceManager.getAssetTypeDefinitionDao().queryBuilder().where();
			where.eq("ZASSETTYPEDEFINITIONIDENTIFIER", identifier);
			// If several rows share the identifier, a single one is picked by
			// firstObjectWithWarning.
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch assetTypeDefinition by identifier: " + identifier, e);
			return null;
		}
	}

	public ILPExerciseTypeDefinition fetchExerciseTypeDefinitonByIdentifier(String identifier) {
		try {
			Where<ILPExerciseTypeDefinition, Integer> where = persistenceManager.getExerciseTypeDefinitionDao().queryBuilder().where();
			where.eq("ZEXERCISETYPEDEFINITIONIDENTIFIER", identifier);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch exerciseTypeDefinition by identifier: " + identifier, e);
			return null;
		}
	}

	public ILPTopicTypeDefinition fetchTopicTypeDefinitonByIdentifier(String identifier) {
		try {
			Where<ILPTopicTypeDefinition, Integer> where = persistenceManager.getTopicTypeDefinitionDao().queryBuilder().where();
			where.eq("ZTOPICTYPEDEFINITIONIDENTIFIER", identifier);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch topicTypeDefinition by identifier: " + identifier, e);
			return null;
		}
	}

	public ILPPermissionTypeDefinition fetchPermissionTypeDefinitonByIdentifier(String identifier) {
		try {
			Where<ILPPermissionTypeDefinition, Integer> where = persistenceManager.getPermissionTypeDefinitionDao().queryBuilder().where();
			where.eq("ZPERMISSIONTYPEDEFINITIONIDENTIFIER", identifier);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch permissionTypeDefinition by identifier: " + identifier, e);
			return null;
		}
	}

	public ILPPermissionTypeDefinition fetchPermissionTypeDefinitonByScopeType_permissionKey(ILPPermissionTypeDefinition.ScopeType type, String permissionKey) {
		try {
			Where<ILPPermissionTypeDefinition, Integer> where = persistenceManager.getPermissionTypeDefinitionDao().queryBuilder().where();
			where.eq("ZPERMISSIONKEY", permissionKey).and().eq("ZSCOPETYPE", type.getCode());
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch permissionTypeDefinition by permissionKey: " + permissionKey + ", and scopeType: " + type, e);
			return null;
		}
	}

	public ILPPermissionTypeDefinition fetchPermissionTypeDefinitonByIdentifier_scopeType(String identifier, ILPPermissionTypeDefinition.ScopeType type) {
		try {
			Where<ILPPermissionTypeDefinition, Integer> where = persistenceManager.getPermissionTypeDefinitionDao().queryBuilder().where();
			where.eq("ZPERMISSIONTYPEDEFINITIONIDENTIFIER", identifier).and().eq("ZSCOPETYPE", type.getCode());
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch permissionTypeDefinition by identifier: " + identifier, e);
			return null;
		}
	}

	public List<ILPPermissionDefinition> fetchPermissionDefinitionsByPermissionKey_permissionKind_scopeType_scopeValue(String permissionKey, ILPPermissionTypeDefinition.PermissionKind kind, ILPPermissionTypeDefinition.ScopeType scopeType, String scopeValue) {
		try {
			Where<ILPPermissionTypeDefinition, Integer> where = persistenceManager.getPermissionTypeDefinitionDao().queryBuilder().where();
			where.eq("ZPERMISSIONKEY", permissionKey).and().eq("ZKIND", kind.getCode());
			// A null or UNDEFINED scope type leaves the scope type unfiltered, so definitions of
			// every scope type with this key and kind match.
			if (scopeType != null && !scopeType.equals(ILPPermissionTypeDefinition.ScopeType.PERMISSION_SCOPE_UNDEFINED)) {
				where.and().eq("ZSCOPETYPE", scopeType.getCode());
			}
			Where<ILPPermissionDefinition, Integer> definitionWhere = persistenceManager.getPermissionDefinitionDao().queryBuilder().where();
			// The type definitions are loaded first and their rows passed to in(), which makes two
			// round trips rather than one nested query.
			definitionWhere.in("ZPERMISSIONTYPEDEFINITION", where.query());
			// A null scopeType passes this check, so scopeValue still filters. Only GLOBAL scope
			// or a null scopeValue skips the scope value condition.
			if (scopeType != ILPPermissionTypeDefinition.ScopeType.PERMISSION_SCOPE_GLOBAL && scopeValue != null) {
				definitionWhere.and().eq("ZPERMISSIONSCOPEVALUE", scopeValue);
			}
			return definitionWhere.query();
		} catch (Exception e) {
			logger.error("Could not fetch permission definitions by permissionKey: " + permissionKey + " permission kind: " + kind + " scopeType: " + scopeType + " and scope value: " + scopeValue, e);
			return null;
		}
	}

	public List<ILPPermissionDefinition> fetchPermissionDefinitionsOfPermissionProductByPermissionKey(ILPPermissionProduct product, String permissionKey) throws SQLException {
		// Unlike most fetch methods here, this and the following methods let SQLException
		// propagate instead of logging it and returning null.
		Where<ILPPermissionDefinition, Integer> where = persistenceManager.getPermissionDefinitionDao().queryBuilder().where();
		where.eq("ZPERMISSIONPRODUCT", product.getPk());
		List<ILPPermissionDefinition> list = where.query();

		// A null permissionKey returns every definition of the product unfiltered. The key match
		// is done in memory with a case-sensitive equals after the query, and removal goes through
		// the iterator so the list can be changed while it is walked.
		if (permissionKey != null && list != null) {
			Iterator<ILPPermissionDefinition> iterator = list.iterator();
			while (iterator.hasNext()) {
				if (!iterator.next().getPermissionTypeDefinition().getPermissionKey().equals(permissionKey)) {
					iterator.remove();
				}
			}
		}

		return list;
	}

	public ILPPermissionDefinition fetchPermissionDefinitionsOfPermissionProductByScopeValue_typeDefinition_value(ILPPermissionProduct product, String scopeValue, ILPPermissionTypeDefinition definition, String value) throws SQLException {
		Where<ILPPermissionDefinition, Integer> where = persistenceManager.getPermissionDefinitionDao().queryBuilder().where();
		where
				.eq("ZPERMISSIONPRODUCT", product.getPk())
				.and()
				.eq("ZPERMISSIONSCOPEVALUE", scopeValue)
				.and()
				.in("ZPERMISSIONTYPEDEFINITION", Integer.valueOf(definition.getPk()));

		// A blank or null value adds no ZPERMISSIONVALUE condition, so any permission value
		// matches.
		if (StringHelper.isNotBlank(value)) {
			where.and().eq("ZPERMISSIONVALUE", value);
		}
		return firstObjectWithWarning(where.query());
	}

	public List<ILPPermissionDefinition> fetchPermissionDefinitionsOfTransaction(ILPSharingTransaction transaction) throws SQLException {
		QueryBuilder<ILPSharing, Integer> builder = persistenceManager.getSharingDao().queryBuilder();
		// Only the ZPERMISSIONDEFINITION column is selected, so this builder works as the subquery
		// for the Z_PK match below. The whole lookup is one database query.
		builder.selectColumns("ZPERMISSIONDEFINITION").where().eq("ZSHARINGTRANSACTION", transaction.getPk());
		return persistenceManager.getPermissionDefinitionDao().queryBuilder().where().in("Z_PK", builder).query();
	}

	/**
	 * This matches fetchPermissionTypeDefinitonByIdentifier_scopeType, but SQLException propagates
	 * instead of null being returned.
	 */
	public ILPPermissionTypeDefinition fetchPermissionTypeDefinition(String identifier, ILPPermissionTypeDefinition.ScopeType scopeType) throws SQLException {
		Where<ILPPermissionTypeDefinition, Integer> where = persistenceManager.getPermissionTypeDefinitionDao().queryBuilder().where();
		where.eq("ZPERMISSIONTYPEDEFINITIONIDENTIFIER", identifier).and().eq("ZSCOPETYPE", scopeType.getCode());
		return firstObjectWithWarning(where.query());
	}

	public boolean deletePermissionDefinitonAndItsSharings(ILPPermissionDefinition definition) throws SQLException {
		// Sharings are deleted before the definition, so no sharing row is left pointing at a
		// removed definition. This goes through ILPPersistenceManager.instance() rather than the
		// persistenceManager field. The method returns true on every path that gets past the
		// deletes; failures surface only as SQLException.
		ForeignCollection<ILPSharing> sharings = definition.getSharings();
		ILPPersistenceManager.instance().getSharingDao().delete(sharings);
		ILPPersistenceManager.instance().getPermissionDefinitionDao().delete(definition);
		logger.info("Successfully deleted orphaned permissionDefinition with " + definition);
		return true;
	}

	public ILPLicense fetchLicenseByLicenseCode(String licenseCode) {
		try {
			Where<ILPLicense, Integer> where = persistenceManager.getLicenseDao().queryBuilder().where();
			where.eq("ZLICENSECODE", licenseCode);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch license by licensecode: " + StringHelper.obfuscate_afterLength(licenseCode, 5));
			return null;
		}
	}

	public ILPLicense fetchOrCreateLicenseByLicenseCode(String licenseCode) {
		ILPLicense license = fetchLicenseByLicenseCode(licenseCode);
		if (license != null) return license;
		else {
			// The new license is only built in memory, not saved. The caller must persist it.
			// Because the lookup also returns null when the query throws, a database error leads
			// here as well, just like a missing license.
			ILPLicense newLicense = new ILPLicense();
			newLicense.setLicenseCode(licenseCode);
			return newLicense;
		}
	}

	public List<ILPIssueProduct> fetchAllIssueProductsOfCourseProduct(ILPCourseProduct product) {
		try {
			Where<ILPIssueProduct, Integer> where = persistenceManager.getIssueProductDao().queryBuilder().where();
			where.eq("ZCOURSEPRODUCT", product.getPk());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch issueProducts of courseProduct: " + product, e);
			return null;
		}
	}

	public List<ILPIssueProduct> fetchAllUnloadedIssueProductsOfCourseProduct(ILPCourseProduct product) {
		return fetchAllIssueProductsOfCourseProductContentState(product, getContentStateListNotLoaded());
	}

	public List<ILPIssueProduct> fetchAllLoadedOrPartiallyLoadedIssueProductsOfCourseProduct(ILPCourseProduct product) {
		return fetchAllIssueProductsOfCourseProductContentState(product, getContentStateListFullyOrPartiallyLoaded());
	}

	private List<ILPIssueProduct> fetchAllIssueProductsOfCourseProductContentState(ILPCourseProduct product, List<Integer> contentStates) {
		try {
			Where<ILPIssueProduct, Integer> where = persistenceManager.getIssueProductDao().queryBuilder().where();
			QueryBuilder<ILPEProduct, Integer> eProductQueryBuilderByContentStates = getEProductQueryBuilderByContentStates(contentStates);
			where.eq("ZCOURSEPRODUCT", product.getPk()).and().in("ZEPRODUCT", eProductQueryBuilderByContentStates.query());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch issueProducts of courseProduct: " + product, e);
			return null;
		}
	}

	public List<ILPExerciseProduct> fetchAllExerciseProductsOfCourseProduct(ILPCourseProduct product) {
		try {
			Where<ILPExerciseProduct, Integer> where = persistenceManager.getExerciseProductDao().queryBuilder().where();
			where.eq("ZCOURSEPRODUCT", product.getPk());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch exerciseProducts of courseProduct: " + product, e);
			return null;
		}
	}

	public List<ILPExerciseProduct> fetchAllUnloadedExerciseProductsOfCourseProduct(ILPCourseProduct product) {
		return fetchAllExerciseProductsOfCourseProductContentState(product, getContentStateListNotLoaded());
	}

	public List<ILPExerciseProduct> fetchAllLoadedOrPartiallyExerciseProductsOfCourseProduct(ILPCourseProduct product) {
		return fetchAllExerciseProductsOfCourseProductContentState(product, getContentStateListFullyOrPartiallyLoaded());
	}

	private List<ILPExerciseProduct> fetchAllExerciseProductsOfCourseProductContentState(ILPCourseProduct product, List<Integer> contentStates) {
		try {
			Where<ILPExerciseProduct, Integer> where = persistenceManager.getExerciseProductDao().queryBuilder().where();
			QueryBuilder<ILPEProduct, Integer> eProductQueryBuilderByContentStates = getEProductQueryBuilderByContentStates(contentStates);
			where.eq("ZCOURSEPRODUCT", product.getPk()).and().in("ZEPRODUCT", eProductQueryBuilderByContentStates.query());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch exerciseProducts of courseProduct: " + product, e);
			return null;
		}
	}

	public List<ILPAssetProduct> fetchAllUnloadedAssetProductsOfCourseProduct(ILPCourseProduct product) {
		return fetchAllUnloadedAssetProductsOfCourseProductContentState(product, getContentStateListNotLoaded());
	}

	public List<ILPAssetProduct> fetchAllLoadedOrPartiallyLoadedAssetProductsOfCourseProduct(ILPCourseProduct product) {
		// Despite its name, the helper filters by whatever states it is given, so this returns
		// fully or partially loaded asset products.
		return fetchAllUnloadedAssetProductsOfCourseProductContentState(product, getContentStateListFullyOrPartiallyLoaded());
	}

	/**
	 * Rows must match both the course product and one of the given content states.
	 */
	private List<ILPAssetProduct> fetchAllUnloadedAssetProductsOfCourseProductContentState(ILPCourseProduct product, List<Integer> contentStates) {
		try {
			Where<ILPAssetProduct, Integer> where = persistenceManager.getAssetProductDao().queryBuilder().where();
			QueryBuilder<ILPEProduct, Integer> eProductQueryBuilderByContentStates = getEProductQueryBuilderByContentStates(contentStates);
			where.eq("ZCOURSEPRODUCT", product.getPk()).and().in("ZEPRODUCT", eProductQueryBuilderByContentStates.query());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch assetProducts of courseProduct: " + product, e);
			return null;
		}
	}

	/**
	 * The product's pk is matched against ZISSUEPRODUCT, so the argument should be an issue
	 * product even though any ILPAbstractProduct is accepted.
	 */
	public List<ILPTopicProduct> fetchAllLoadedOrPartiallyLoadedTopicProductsOfIssueProduct(ILPAbstractProduct product) {
		return fetchAllTopicProductsOfIssueProductContentState(product, getContentStateListFullyOrPartiallyLoaded());
	}

	public List<ILPTopicProduct> fetchAllUnloadedTopicProductsOfIssueProduct(ILPAbstractProduct product) {
		return fetchAllTopicProductsOfIssueProductContentState(product, getContentStateListNotLoaded());
	}

	private List<ILPTopicProduct> fetchAllTopicProductsOfIssueProductContentState(ILPAbstractProduct product, List<Integer> contentStates) {
		try {
			Where<ILPTopicProduct, Integer> where = persistenceManager.getTopicProductDao().queryBuilder().where();
			QueryBuilder<ILPEProduct, Integer> eProductQueryBuilderByContentStates = getEProductQueryBuilderByContentStates(contentStates);
			where.eq("ZISSUEPRODUCT", product.getPk()).and().in("ZEPRODUCT", eProductQueryBuilderByContentStates.query());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch topicProducts of issueProduct: " + product, e);
			return null;
		}
	}

	public List<ILPExerciseProduct> fetchAllUnloadedExerciseProductsOfIssueProduct(ILPAbstractProduct product) {
		return fetchAllExerciseProductsOfIssueProductContentState(product, getContentStateListNotLoaded());
	}

	public List<ILPExerciseProduct> fetchAllLoadedOrPartiallyLoadedExerciseProductsOfIssueProduct(ILPAbstractProduct product) {
		return fetchAllExerciseProductsOfIssueProductContentState(product, getContentStateListFullyOrPartiallyLoaded());
	}

	private List<ILPExerciseProduct> fetchAllExerciseProductsOfIssueProductContentState(ILPAbstractProduct product, List<Integer> contentStates) {
		try {
			Where<ILPExerciseProduct, Integer> where = persistenceManager.getExerciseProductDao().queryBuilder().where();
			QueryBuilder<ILPEProduct, Integer> eProductQueryBuilderByContentStates = getEProductQueryBuilderByContentStates(contentStates);
			where.eq("ZISSUEPRODUCT", product.getPk()).and().in("ZEPRODUCT", eProductQueryBuilderByContentStates.query());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch exerciseProducts of issueProduct: " + product, e);
			return null;
		}
	}

	public List<ILPAssetProduct> fetchAllUnloadedAssetProductsOfIssueProduct(ILPAbstractProduct product) {
		return fetchAllAssetProductsOfIssueProductContentState(product, getContentStateListNotLoaded());
	}

	/**
	 * This list holds FULLY_LOADED only, so partially loaded assets are excluded here, unlike in
	 * the other "Loaded" fetches.
	 */
	public List<ILPAssetProduct> fetchAllLoadedAssetProductsOfIssueProduct(ILPAbstractProduct product) {
		List<Integer> contentStates = new ArrayList<>();
		contentStates.add(ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED.getType());
		return fetchAllAssetProductsOfIssueProductContentState(product, contentStates);
	}

	private List<ILPAssetProduct> fetchAllAssetProductsOfIssueProductContentState(ILPAbstractProduct product, List<Integer> contentStates) {
		try {
			Where<ILPAssetProduct, Integer> where = persistenceManager.getAssetProductDao().queryBuilder().where();
			QueryBuilder<ILPEProduct, Integer> eProductQueryBuilderByContentStates = getEProductQueryBuilderByContentStates(contentStates);
			where.eq("ZISSUEPRODUCT", product.getPk()).and().in("ZEPRODUCT", eProductQueryBuilderByContentStates.query());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch assetProducts of issueProduct: " + product, e);
			return null;
		}
	}

	/**
	 * PARTIALLY_LOADED is in both this list and getContentStateListFullyOrPartiallyLoaded. So a
	 * partially loaded product is returned by the "Unloaded" fetches and also by the
	 * "LoadedOrPartiallyLoaded" fetches. UNDEFINED counts as not loaded.
	 */
	private List<Integer> getContentStateListNotLoaded() {
		List<Integer> contentStates = new ArrayList<>();
		contentStates.add(ILPBookTypes.ContentState.CONTENT_STATE_NOT_LOADED.getType());
		contentStates.add(ILPBookTypes.ContentState.CONTENT_STATE_PARTIALLY_LOADED.getType());
		contentStates.add(ILPBookTypes.ContentState.CONTENT_STATE_UNDEFINED.getType());
		return contentStates;
	}

	private List<Integer> getContentStateListFullyLoaded() {
		List<Integer> contentStates = new ArrayList<>();
		contentStates.add(ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED.getType());
		return contentStates;
	}

	private List<Integer> getContentStateListFullyOrPartiallyLoaded() {
		List<Integer> contentStates = new ArrayList<>();
		contentStates.add(ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED.getType());
		contentStates.add(ILPBookTypes.ContentState.CONTENT_STATE_PARTIALLY_LOADED.getType());
		return contentStates;
	}

	public List<ILPAssetProduct> fetchAllAssetProductsOfCourseProduct(ILPCourseProduct product) {
		try {
			Where<ILPAssetProduct, Integer> where = persistenceManager.getAssetProductDao().queryBuilder().where();
			where.eq("ZCOURSEPRODUCT", product.getPk());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch assetProducts of courseProduct: " + product, e);
			return null;
		}
	}

	public List<ILPPermissionProduct> fetchAllPermissionProductsOfCourseProduct(ILPCourseProduct product) {
		try {
			Where<ILPPermissionProduct, Integer> where = persistenceManager.getPermissionProductDao().queryBuilder().where();
			where.eq("ZCOURSEPRODUCT", product.getPk());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch permissionProducts of courseProduct: " + product, e);
			return null;
		}
	}

	/*
	 * Looks up and deletes book data through the ORMLite DAOs of the persistence manager. Fetch
	 * methods log any exception and return null, so null can mean a failed query as well as no match.
	 */
	
	/**
	 * Two round trips. The inner query runs first, and its result list is passed to IN, so only
	 * issue-type e-products with this reference match.
	 */
	public ILPIssueProduct fetchIssueProductByIssueProductReference(String issueProductReference) {
		try {
			Where<ILPEProduct, Integer> eproductSubQuery = persistenceManager
					.getEProductDao().queryBuilder().where();
			eproductSubQuery
					.eq("ZPRODUCTTYPE",
							ILPEProduct.ProductType.PRODUCT_TYPE_ISSUE_PRODUCT
									.getType()).and().eq("ZPRODUCTREFERENCE",
							issueProductReference);
			Where<ILPIssueProduct, Integer> where = persistenceManager
					.getIssueProductDao().queryBuilder().where();
			where.in("ZEPRODUCT", eproductSubQuery.query());
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch issueProduct by issueProductReference: "+issueProductReference);
		}
		return null;
	}

	public ILPTopicProduct fetchTopicProductByTopicReference(
			String topicProductReference) {
		try {
			Where<ILPTopicProduct, Integer> where = persistenceManager
					.getTopicProductDao().queryBuilder().where();
			where.eq("ZTOPICREFERENCE", topicProductReference);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch topicProduct by topicReference: "+topicProductReference);
		}
		return null;
	}

	/**
	 * Joins issue products to e-products through their foreign key and filters on the reference.
	 * Unlike the lookup by issue product reference, the product type is not checked. With no
	 * match, a new unsaved ILPIssueProduct without a reference is returned. On an exception the
	 * result is null, not a new object.
	 */
	public ILPIssueProduct fetchOrCreateIssueProductByProductReference(
			String productReference) {

		try {
			QueryBuilder<ILPIssueProduct, Integer> qBuilder = persistenceManager.getIssueProductDao().queryBuilder();
			QueryBuilder<ILPEProduct, Integer> eProdBuilder = persistenceManager.getEProductDao().queryBuilder();
			eProdBuilder.where().eq("ZPRODUCTREFERENCE", productReference);
			List<ILPIssueProduct> list = qBuilder.join(eProdBuilder).query();

			if (list != null && !list.isEmpty()) {
				return firstObjectWithWarning(list);
			} else {
				return new ILPIssueProduct();
			}
		} catch (Exception e) {
			logger.error("Could not fetch issueProduct by productReference"+ productReference);
		}
		return null;
	}

	/**
	 * Same join and fallback as the issue variant: a new unsaved object when nothing matches, null
	 * on an exception.
	 */
	public ILPExerciseProduct fetchOrCreateExerciseProductByProductReference(
			String productReference) {
		try {
			QueryBuilder<ILPExerciseProduct, Integer> qBuilder = persistenceManager.getExerciseProductDao().queryBuilder();
			QueryBuilder<ILPEProduct, Integer> eProdBuilder = persistenceManager.getEProductDao().queryBuilder();
			eProdBuilder.where().eq("ZPRODUCTREFERENCE", productReference);
			List<ILPExerciseProduct> list = qBuilder.join(eProdBuilder).query();
			if (list != null && !list.isEmpty()) {
				return firstObjectWithWarning(list);
			} else {
				return new ILPExerciseProduct();
			}
		} catch (Exception e) {
			logger.error("Could not fetch exerciseProduct by productReference"+ productReference);
		}
		return null;
	}

	/**
	 * Same join and fallback as the issue variant: a new unsaved object when nothing matches, null
	 * on an exception.
	 */
	public ILPAssetProduct fetchOrCreateAssetProductByProductReference(
			String productReference) {
		try {
			QueryBuilder<ILPAssetProduct, Integer> qBuilder = persistenceManager.getAssetProductDao().queryBuilder();
			QueryBuilder<ILPEProduct, Integer> eProdBuilder = persistenceManager.getEProductDao().queryBuilder();
			eProdBuilder.where().eq("ZPRODUCTREFERENCE", productReference);
			List<ILPAssetProduct> list = qBuilder.join(eProdBuilder).query();

			if (list != null && !list.isEmpty()) {
				return firstObjectWithWarning(list);
			} else {
				return new ILPAssetProduct();
			}
		} catch (Exception e) {
			logger.error("Could not fetch assetProduct by productReference"+ productReference);
		}
		return null;
	}

	/**
	 * Same join and fallback as the issue variant: a new unsaved object when nothing matches, null
	 * on an exception.
	 */
	public ILPPermissionProduct fetchOrCreatePermissionProductByProductReference(
			String productReference) {
		try {
			QueryBuilder<ILPPermissionProduct, Integer> qBuilder = persistenceManager.getPermissionProductDao().queryBuilder();
			QueryBuilder<ILPEProduct, Integer> eProdBuilder = persistenceManager.getEProductDao().queryBuilder();
			eProdBuilder.where().eq("ZPRODUCTREFERENCE", productReference);
			List<ILPPermissionProduct> list = qBuilder.join(eProdBuilder).query();
			if (list != null && !list.isEmpty()) {
				return firstObjectWithWarning(list);
			} else {
				return new ILPPermissionProduct();
			}
		} catch (Exception e) {
			logger.error("Could not fetch permissionProduct by productReference"+ productReference);
		}
		return null;
	}

	/**
	 * Same join and fallback as the issue variant: a new unsaved object when nothing matches, null
	 * on an exception.
	 */
	public ILPTopicProduct fetchorCreateTopicProductByProductReference(
			String productReference) {
		try {
			QueryBuilder<ILPTopicProduct, Integer> qBuilder = persistenceManager.getTopicProductDao().queryBuilder();
			QueryBuilder<ILPEProduct, Integer> eProdBuilder = persistenceManager.getEProductDao().queryBuilder();
			eProdBuilder.where().eq("ZPRODUCTREFERENCE", productReference);
			List<ILPTopicProduct> list = qBuilder.join(eProdBuilder).query();
			if (list != null && !list.isEmpty()) {
				return firstObjectWithWarning(list);
			} else {
				return new ILPTopicProduct();
			}
		} catch (Exception e) {
			logger.error("Could not fetch topicProduct by productReference"+ productReference);
		}
		return null;
	}

	public ILPAssetProduct fetchAssetProductByAssetReference(String assetReference) {
		try {
			Where<ILPAssetProduct, Integer> where = persistenceManager.getAssetProductDao().queryBuilder().where();
			where.eq("ZASSETREFERENCE", assetReference);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch topicProduct by assetReference: "+assetReference);
		}
		return null;
	}

	public ILPPermissionProduct fetchPermissionProductByPermissionProductReference(String permissionProductReference) {
		try {
			Where<ILPPermissionProduct, Integer> where = persistenceManager.getPermissionProductDao().queryBuilder().where();
			where.eq("ZPERMISSIONREFERENCE", permissionProductReference);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch permissionProduct by permissionReference: "+permissionProductReference);
		}
		return null;
	}

	/**
	 * Two steps: first the e-product with this reference, then the permission product whose
	 * ZEPRODUCT holds its key. Any exception along the chain is logged and returns null.
	 */
	public ILPPermissionProduct fetchPermissionProductByPermissionReference(String permissionReference) {
		try {
			Where<ILPPermissionProduct, Integer> where = persistenceManager.getPermissionProductDao().queryBuilder().where();
			Where<ILPEProduct, Integer> ePWhere = persistenceManager
					.getEProductDao().queryBuilder()
					.where();
			ePWhere.eq("ZPRODUCTREFERENCE", permissionReference);
			where.eq("ZEPRODUCT", firstObjectWithWarning(ePWhere.query()).getPk());
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch permissionProduct by permissionReference: "+permissionReference);
		}
		return null;
	}

	/**
	 * Returns null when the product has no issue product or no issue, and also when a query fails.
	 */
	public ILPIssueDef fetchIssueByProductReference(String productReference) {
		try {
			Where<ILPEProduct, Integer> where = persistenceManager
					.getEProductDao().queryBuilder()
					.where();
			where.eq("ZPRODUCTREFERENCE", productReference);
			ILPEProduct pr = firstObjectWithWarning(where.query());
			if (pr.getIssueProduct() != null && pr.getIssueProduct().getIssue() != null) {
				return pr.getIssueProduct().getIssue();
			} else {
				return null;
			}
		} catch (Exception e) {
			logger.error("Could not fetch topicProduct by productReference: "+productReference);
		}
		return null;
	}

	/**
	 * A new definition is returned unsaved and without the file reference, unlike the asset
	 * variant.
	 */
	public ILPExerciseDefinition fetchOrCreateExerciseDefinitionByFileReference(
			String exerciseFileReference) {
		ILPExerciseDefinition def = fetchExerciseDefinitionByFileReference(exerciseFileReference);
		if (def == null) {
			return new ILPExerciseDefinition();
		} else {
			return def;
		}
	}

	public ILPExerciseDefinition fetchExerciseDefinitionByFileReference(
			String exerciseFileReference) {
		try {
			Where<ILPExerciseDefinition, Integer> where = persistenceManager
					.getExerciseDefinitionDao().queryBuilder().where();
			where.eq("ZFILEREFERENCE", exerciseFileReference);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch exerciseDefinition by fileReference: "+exerciseFileReference);
		}
		return null;
	}

	/**
	 * The new definition is not saved here. Only its file reference is filled in.
	 */
	public ILPAssetDefinition fetchOrCreateAssetDefinitionByFileReference(String assetFileReference) {
		ILPAssetDefinition def = fetchAssetDefinitionByFileReference(assetFileReference);
		if (def == null) {
			def = new ILPAssetDefinition();
			
			// remember the filereference on the new definition
			def.setFileReference(assetFileReference);
		}
		return def;
	}

	public ILPAssetDefinition fetchAssetDefinitionByFileReference(
			String assetFileReference) {
		try {
			Where<ILPAssetDefinition, Integer> where = persistenceManager
					.getAssetDefinitionDao().queryBuilder().where();
			where.eq("ZFILEREFERENCE", assetFileReference);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch assetDefinition by fileReference: "+assetFileReference);
		}
		return null;
	}

	/**
	 * A new definition is returned unsaved and without the file reference.
	 */
	public ILPTopicDefinition fetchOrCreateTopicDefinitionByFileReference(
			String topicFileReference) {
		ILPTopicDefinition def = fetchTopicDefinitionByFileReference(topicFileReference);
		if (def == null) {
			return new ILPTopicDefinition();
		} else {
			return def;
		}
	}

	public ILPTopicDefinition fetchTopicDefinitionByFileReference(
			String topicFileReference) {
		try {
			Where<ILPTopicDefinition, Integer> where = persistenceManager
					.getTopicDefinitionDao().queryBuilder().where();
			where.eq("ZFILEREFERENCE", topicFileReference);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch topicDefinition by fileReference: "+topicFileReference, e);
		}
		return null;
	}

	public ILPOrderSystem fetchOrderSystemByIdentifier(String orderSystemIdentifier) {
		try {
			Where<ILPOrderSystem, Integer> where = persistenceManager
					.getOrderSystemDao().queryBuilder().where();
			where.eq("ZORDERSYSTEMIDENTIFIER", orderSystemIdentifier);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch Order system by id: "+orderSystemIdentifier, e);
		}
		return null;
	}

	/**
	 * @return the local order system or null in case of error
	 */
	public ILPOrderSystem fetchLocalOrderSystem() {
		try {
			Where<ILPOrderSystem, Integer> where = persistenceManager
					.getOrderSystemDao().queryBuilder().where();
			where.eq("ZLOCAL", true);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch local order system. ", e);
		}
		return null;
	}

	/**
	 * Only e-products whose license is not null, sorted by title ascending. Returns null on error
	 * rather than an empty list.
	 */
	public List<ILPEProduct> fetchAllEProductsWithLicense() {
		try {
			QueryBuilder<ILPEProduct, Integer> builder = persistenceManager
					.getEProductDao().queryBuilder();
			builder.orderBy("ZTITLE", true);
			builder.where().isNotNull("ZLICENSE");
			return builder.query();
		} catch (Exception e) {
			logger.error("Could not fetch eProducts with License. ", e);
		}
		return null;
	}

	/**
	 * topicProduct must not be null, because its key selects the definitions. Returns an empty
	 * list when none match and null on error.
	 */
	public List<ILPTopicDefinition> fetchAllTopicDefinitionsOfTopicProduct(
			ILPTopicProduct topicProduct) {
		try {
			Where<ILPTopicDefinition, Integer> where = persistenceManager
					.getTopicDefinitionDao().queryBuilder().where();
			where.eq("ZTOPICPRODUCT", topicProduct.getPk());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch topicDefinitions of topicProduct: " +topicProduct, e);
		}
		return null;
	}

	/**
	 * product must not be null. Returns null on error.
	 */
	public List<ILPExerciseDefinition> fetchAllExerciseDefinitionsOfExerciseProduct(ILPExerciseProduct product) {
		try {
			Where<ILPExerciseDefinition, Integer> where = persistenceManager
					.getExerciseDefinitionDao().queryBuilder().where();
			where.eq("ZEXERCISEPRODUCT", product.getPk());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch exerciseDefinitions of exerciseProduct: " +product, e);
		}
		return null;
	}

	private List<ILPAssetDefinition> fetchAllAssetDefinitionsOfAssetProduct(
			ILPAssetProduct product) {
		try {
			Where<ILPAssetDefinition, Integer> where = persistenceManager
					.getAssetDefinitionDao().queryBuilder().where();
			where.eq("ZASSETPRODUCT", product.getPk());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch assetDefinitions of assetProduct: " +product, e);
		}
		return null;
	}

	public List<ILPTopic> fetchAllTopicsOfTopicDefinition(
			final ILPTopicDefinition def) {
		try {
			Where<ILPTopic, Integer> where = persistenceManager.getTopicDao()
					.queryBuilder().where();
			where.eq("ZTOPICDEFINITION", def.getPk());
			List<ILPTopic> list = where.query();
			return list;
		} catch (Exception e) {
			logger.error("Could not fetch topics of topicDefinition: "+def, e);
		}
		return null;
	}

	public List<ILPExercise> fetchAllExercisesOfExerciseDefinition(
			final ILPExerciseDefinition def) {
		try {
			Where<ILPExercise, Integer> where = persistenceManager
					.getExerciseDao().queryBuilder().where();
			where.eq("ZTOPICDEFINITION", def.getPk());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch exercises of exerciseDefinition: "+def, e);
		}
		return null;
	}

	public List<ILPOrderSystem> fetchAllOrderSystems() {
		try {
			return persistenceManager.getOrderSystemDao().queryBuilder().query();
		} catch (Exception e) {
			logger.error("Could not fetch ordersystems. ", e);
		}
		return null;
	}

	/**
	 * For the given topic product, and all it's topic definitions: delete all
	 * related topics and resources, Only keep the definitions if keepDefinitions is set to true
	 * @param topicProduct
	 * @throws SQLException
	 */
	public void uninstallTopicProduct(final ILPTopicProduct topicProduct, final boolean keepDefinitions) throws SQLException {
		// Each definition is cleared in its own transaction, so an exception part way through
		// leaves earlier definitions already cleared. A failed fetch returns null, and the loop
		// then throws NullPointerException.
		List<ILPTopicDefinition> topicDefinitions = fetchAllTopicDefinitionsOfTopicProduct(topicProduct);
		for (ILPTopicDefinition topicDefinition : topicDefinitions) {
			deleteDataOfTopicDefinition(topicDefinition, keepDefinitions);
		}
	}

	/**
	 * delete all topics and resources of given topicDefinition
	 * 
	 * keep the topicDefinition (marked as not loaded) if keepDefinitions is true, delete it otherwise
	 * @param topicDefinition
	 * @throws SQLException
	 */
	public void deleteDataOfTopicDefinition(
			final ILPTopicDefinition topicDefinition, final boolean keepDefinitions) throws SQLException {
		synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
			// Everything in the callable commits together, and rolls back only when an exception
			// leaves the callable. The exception is then rethrown as SQLException.
			TransactionManager.callInTransaction(persistenceManager.getConnectionSource(), new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					// Both helpers log and swallow their own errors, so a failed resource or topic
					// delete does not stop the definition update or delete below.
					deleteAllResourcesOfTopicDefinition(topicDefinition);
					deleteAllTopicsOfTopicDefinition(topicDefinition);

					// With keepDefinitions the definition row and its key stay, flagged as not
					// loaded. Otherwise the row is removed.
					if (keepDefinitions) {
						topicDefinition.setContentLoaded(false);
						persistenceManager.getTopicDefinitionDao().update(topicDefinition);
					} else {
						persistenceManager.getTopicDefinitionDao().delete(topicDefinition);
					}
					return null;
				}
			});
		}
	}

	private void deleteAllResourcesOfTopicDefinition(
			final ILPTopicDefinition def) {
		try {
			DeleteBuilder<ILPResource, Integer> builder = persistenceManager
					.getResourceDao().deleteBuilder();
			builder.where().eq("ZTOPICDEFINITION", def.getPk());
			builder.delete();
		} catch (Exception e) {
			logger.error("Could not delete resources of topicDefinition: "+def, e);
		}
	}

	private void deleteAllTopicsOfTopicDefinition(
			final ILPTopicDefinition def) {
		try {
			DeleteBuilder<ILPTopic, Integer> builder = persistenceManager
					.getTopicDao().deleteBuilder();
			builder.where().eq("ZTOPICDEFINITION", def.getPk());
			builder.delete();
		} catch (Exception e) {
			logger.error("Could not delete topics of topicDefinition: "+def, e);
		}
	}

	/**
	 * For the given exercise product, and all it's exercise definitions: delete all
	 * related exercises and resources. Only keep the definitions if keepDefinitions is set to true
	 * @param exerciseProduct
	 * @throws SQLException
	 */
	public void uninstallExerciseProduct(ILPExerciseProduct exerciseProduct, boolean keepDefinitions) throws SQLException {
		// Same per-definition transactions as for topic products. A null list from a failed fetch
		// ends in NullPointerException here.
		List<ILPExerciseDefinition> exerciseDefinitions = fetchAllExerciseDefinitionsOfExerciseProduct(exerciseProduct);
		for (ILPExerciseDefinition exerciseDefinition : exerciseDefinitions) {
			deleteDataOfExerciseDefinition(exerciseDefinition, keepDefinitions);
		}
	}

	private void deleteDataOfExerciseDefinition(final ILPExerciseDefinition exerciseDefinition, final boolean keepDefinitions) throws SQLException {
		// Same locking and transaction rules as deleteDataOfTopicDefinition.
		synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
			TransactionManager.callInTransaction(persistenceManager.getConnectionSource(), new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					// These helpers also swallow their own errors, so only a failing update or
					// delete rolls back.
					deleteAllResourcesOfExerciseDefinition(exerciseDefinition);
					deleteAllExercisesOfExerciseDefinition(exerciseDefinition);
					
					if (keepDefinitions) {
						exerciseDefinition.setContentLoaded(false);
						persistenceManager.getExerciseDefinitionDao().update(exerciseDefinition);
					} else {
						persistenceManager.getExerciseDefinitionDao().delete(exerciseDefinition);
					}
					return null;
				}
			});
		}
	}


	private void deleteAllResourcesOfExerciseDefinition(
			final ILPExerciseDefinition def) {
		try {
			DeleteBuilder<ILPResource, Integer> builder = persistenceManager
					.getResourceDao().deleteBuilder();
			builder.where().eq("ZEXERCISEDEFINITION", def.getPk());
			builder.delete();
		} catch (Exception e) {
			logger.error("Could not delete resources of exerciseDefinition: "+def, e);
		}
	}

	private void deleteAllExercisesOfExerciseDefinition(
			final ILPExerciseDefinition def) {
		try {
			DeleteBuilder<ILPExercise, Integer> builder = persistenceManager
					.getExerciseDao().deleteBuilder();
			builder.where().eq("ZTOPICDEFINITION", def.getPk());
			builder.delete();
		} catch (Exception e) {
			logger.error("Could not delete exercise of exerciseDefinition: "+def, e);
		}
	}

	/**
	 * Only the blob directory on disk is removed. A failure is logged as a warning and the
	 * database is not touched.
	 */
	protected void deleteBlobsOfIssue(final ILPIssueDef issue) {
		try {
			FileHelper.removeFileAtPath(ILPBookSettingsHelper.instance().blobsDirForIssue(issue));
		} catch (Exception e) {
			logger.warn("Could not remove blob resources of issue: "+issue, e);
		}
	}

	@SuppressWarnings("unchecked")
	public void deleteAllResourcesOfIssue(final ILPIssueDef issue) {
		// A null issue is ignored without logging.
		if (issue == null) {
			return;
		}
		
		try {
			// Holding this lock serializes the transaction with other code that locks the same
			// connection source. It gives no exclusion against callers that skip the lock.
			synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
				TransactionManager.callInTransaction(persistenceManager.getConnectionSource(), new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						// Exceptions are caught inside the callable, so the transaction still
						// commits whatever was deleted before the failure instead of rolling back.
						try {
							QueryBuilder drB = getResourceQueryBuilderForIssue(issue);
							
							// Link rows go before the resources they refer to, because the IN
							// subquery selects the issue's resources that are still present.
							// Deleting the resources first would leave these link rows behind.
							DeleteBuilder<ILPTopic_Resource, Integer> dbTop = persistenceManager.getTopicResourceDao().deleteBuilder();
							dbTop.where().in("Z_RESOURCES", drB).prepare();
							dbTop.delete();
							
							DeleteBuilder<ILPExercise_Resource, Integer> dbEx = persistenceManager.getExerciseResourceDao().deleteBuilder();
							dbEx.where().in("Z_RESOURCES", drB).prepare();
							dbEx.delete();
							
							DeleteBuilder<ILPResource, Integer> db = persistenceManager.getResourceDao().deleteBuilder();
							db.where().eq("ZISSUE", issue.getPk()).prepare();
							db.delete();
						} catch (Exception e) {
							logger.warn("Could not delete all resources of issue: "+issue.getIssueId()+": "+e.getMessage());
						}
						return null;
					}
					
				});
			}
		} catch (Exception e) {
			logger.error("Could not delete resources of issue: "+issue, e);
		}
	}

	/*
	 * Finds and deletes the stored notes, links, sharings, local store items and resources that belong
	 * to issues, topics, exercises and asset definitions. It also works out the loaded ContentState of
	 * exercise, topic, issue and course products.
	 */
	
	public void deleteAllNotesOfIssue(final ILPIssueDef issue) {
		if (issue == null) {
			return;
		}
		try {
			// Locking on the shared connection source serializes this transaction with every other
			// method that locks the same object. The other delete methods do the same.
			synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
				TransactionManager.callInTransaction(persistenceManager.getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						long deletedTopicNotes = 0;
						try {
							/*
							 * first delete all topic notes
							 */
							QueryBuilder<ILPNote, Integer> noteQueryBuilder = getNoteOnTopicQueryBuilderForIssue(issue);
							DeleteBuilder<ILPSharing, Integer> sharingDeleteBuilder = persistenceManager.getSharingDao().deleteBuilder();
							// Sharings and links are removed first because they point at notes
							// through ZNOTE and the subquery selects notes that still exist.
							// Deleting the notes first would make this subquery match nothing and
							// leave those rows behind.
							sharingDeleteBuilder.where().in("ZNOTE", noteQueryBuilder).prepare();
							sharingDeleteBuilder.delete();
							/*
							 * delete all links
							 */
							DeleteBuilder<ILPLink, Integer> linkDeleteBuilder = persistenceManager.getLinkDao().deleteBuilder();
							linkDeleteBuilder.where().in("ZNOTE", noteQueryBuilder).prepare();
							linkDeleteBuilder.delete();
							/*
							 * delete topic notes
							 */
							QueryBuilder<ILPTopic, Integer> topicQueryBuilder = getTopicQueryBuilderForIssue(issue, null);
							DeleteBuilder<ILPNote, Integer> noteDeleteBuilder = persistenceManager.getNoteDao().deleteBuilder();
							noteDeleteBuilder.where().in("ZTOPIC", topicQueryBuilder).prepare();
							// Only note deletions are counted. Sharing and link deletions do not
							// add to the logged total.
							deletedTopicNotes = noteDeleteBuilder.delete();
						} catch (Exception e) {
							logger.warn("Could not delete all topic notes of issue: " + issue, e);
						}
						long deletedExerciseNotes = 0;
						try {
							/*
							 * delete all exercise notes
							 */
							QueryBuilder<ILPNote, Integer> noteQueryBuilder = getNoteOnExerciseQueryBuilderForIssue(issue);
							DeleteBuilder<ILPSharing, Integer> sharingDeleteBuilder = persistenceManager.getSharingDao().deleteBuilder();
							sharingDeleteBuilder.where().in("ZNOTE", noteQueryBuilder).prepare();
							sharingDeleteBuilder.delete();
							/*
							 * delete all links
							 */
							DeleteBuilder<ILPLink, Integer> linkDeleteBuilder = persistenceManager.getLinkDao().deleteBuilder();
							linkDeleteBuilder.where().in("ZNOTE", noteQueryBuilder).prepare();
							linkDeleteBuilder.delete();
							/*
							 * delete exercise notes
							 */
							QueryBuilder<ILPExercise, Integer> exerciseQueryBuilder = getExerciseQueryBuilder(issue, null);
							DeleteBuilder<ILPNote, Integer> noteDeleteBuilder = persistenceManager.getNoteDao().deleteBuilder();
							noteDeleteBuilder.where().in("ZEXERCISE", exerciseQueryBuilder).prepare();
							deletedExerciseNotes = noteDeleteBuilder.delete();
						} catch (Exception e) {
							logger.warn("Could not delete all topic notes of issue: " + issue, e);
						}
						// Nothing is logged at info level when the issue had no notes.
						if (deletedTopicNotes + deletedExerciseNotes > 0) {
							logger.info("Deleted " + (deletedTopicNotes + deletedExerciseNotes) + " notes of issue: " + issue.getIssueId());
						}
						return null;
					}
				});
			}
		} catch (Exception e) {
			logger.error("Could not delete all notes of issue: " + issue, e);
		}
	}
	
	public void deleteAllLocalStoreItemsOfIssue(final ILPIssueDef issue) {
		if (issue == null) {
			return;
		}
		try {
			synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
				TransactionManager.callInTransaction(persistenceManager.getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						// Topic and exercise items are deleted in separate try blocks, so a
						// failure in one part does not stop the other. Whatever succeeded is
						// committed.
						try {
							/*
							 * first delete all topic local store items
							 */
							QueryBuilder<ILPTopic, Integer> topicQueryBuilder = getTopicQueryBuilderForIssue(issue, null);
							DeleteBuilder<ILPLocalStoreItem, Integer> localStoreItemDeleteBuilder = persistenceManager.getLocalStoreItemDao()
									.deleteBuilder();
							localStoreItemDeleteBuilder.where().in("ZTOPIC", topicQueryBuilder).prepare();
							localStoreItemDeleteBuilder.delete();
						} catch (Exception e) {
							logger.warn("Could not delete all topic localStoreItems of issue: " + issue, e);
						}
						try {
							/*
							 * delete exercise localStoreItems
							 */
							QueryBuilder<ILPExercise, Integer> exerciseQueryBuilder = getExerciseQueryBuilderForIssue(issue, null);
							DeleteBuilder<ILPLocalStoreItem, Integer> localStoreItemDeleteBuilder = persistenceManager.getLocalStoreItemDao()
									.deleteBuilder();
							localStoreItemDeleteBuilder.where().in("ZEXERCISE", exerciseQueryBuilder).prepare();
							localStoreItemDeleteBuilder.delete();
						} catch (Exception e) {
							logger.warn("Could not delete all exercise localStoreItems of issue: " + issue, e);
						}
						return null;
					}
				});
			}
		} catch (Exception e) {
			logger.error("Could not delete all localStoreItems of issue: " + issue, e);
		}
	}
	
	public void deleteAllLocalStoreItemsOfTopic(final ILPTopic topic) {
		if (topic == null) {
			return;
		}
		try {
			synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
				TransactionManager.callInTransaction(persistenceManager.getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						try {
							/*
							 * delete all topic local store items
							 */
							DeleteBuilder<ILPLocalStoreItem, Integer> localStoreItemDeleteBuilder = persistenceManager
									.getLocalStoreItemDao().deleteBuilder();
							// An IN with a single primary key acts as an equality match on ZTOPIC.
							localStoreItemDeleteBuilder.where().in("ZTOPIC", Integer.valueOf(topic.getPk())).prepare();
							localStoreItemDeleteBuilder.delete();
						} catch (Exception e) {
							logger.warn("Could not delete all localStoreItems of topic: " + topic, e);
						}
						return null;
					}
				});
			}
		} catch (Exception e) {
			logger.error("Could not delete all localStoreItems of topic: " + topic, e);
		}
	}
	
	public void deleteAllLinksOfTopic(final ILPTopic topic) {
		if (topic == null) {
			return;
		}
		try {
			synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
				TransactionManager.callInTransaction(persistenceManager.getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						try {
							/*
							 * delete all links of the topic
							 */
							DeleteBuilder<ILPLink, Integer> linkDeleteBuilder = persistenceManager.getLinkDao().deleteBuilder();
							linkDeleteBuilder.where().in("ZTOPIC", Integer.valueOf(topic.getPk())).prepare();
							linkDeleteBuilder.delete();
						} catch (Exception e) {
							logger.warn("Could not delete all links of topic: " + topic, e);
						}
						return null;
					}
				});
			}
		} catch (Exception e) {
			logger.error("Could not delete all links of topic: " + topic, e);
		}
	}
	
	public void deleteAllLocalStoreItemsOfExercise(final ILPExercise exercise) {
		if (exercise == null) {
			return;
		}
		try {
			synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
				TransactionManager.callInTransaction(persistenceManager.getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						try {
							/*
							 * delete all exercise local store items
							 */
							DeleteBuilder<ILPLocalStoreItem, Integer> localStoreItemDeleteBuilder = persistenceManager
									.getLocalStoreItemDao().deleteBuilder();
							localStoreItemDeleteBuilder.where().in("ZEXERCISE", Integer.valueOf(exercise.getPk())).prepare();
							localStoreItemDeleteBuilder.delete();
						} catch (Exception e) {
							logger.warn("Could not delete all localStoreItems of exercise: " + exercise, e);
						}
						return null;
					}
				});
			}
		} catch (Exception e) {
			logger.error("Could not delete all localStoreItems of exercise: " + exercise, e);
		}
	}
	
	/**
	 * Each asset definition is cleared in its own transaction. A failing definition stops the
	 * loop, but the definitions handled before it stay deleted or reset.
	 */
	public void uninstallAssetProduct(final ILPAssetProduct product, boolean update) throws SQLException {
		List<ILPAssetDefinition> assetDefinitionList = fetchAllAssetDefinitionsOfAssetProduct(product);
		for (ILPAssetDefinition assetDefinition : assetDefinitionList) {
			deleteDataOfAssetDefinition(assetDefinition, update);
		}
	}
	
	/**
	 * When update is true the definition row is kept and marked as not loaded so it can be filled
	 * again. Otherwise the row is deleted.
	 */
	private void deleteDataOfAssetDefinition(final ILPAssetDefinition assetDefinition, final boolean update) throws SQLException {
		synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
			TransactionManager.callInTransaction(persistenceManager.getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// This call catches its own exceptions, so the definition is still updated or
					// deleted even if removing its resources failed.
					deleteAllResourcesOfAssetDefinition(assetDefinition);
					if (update) {
						assetDefinition.setContentLoaded(false);
						persistenceManager.getAssetDefinitionDao().update(assetDefinition);
					} else {
						persistenceManager.getAssetDefinitionDao().delete(assetDefinition);
					}
					return null;
				}
			});
		}
	}
	
	/**
	 * Local asset server copies are removed before the resource rows. If one removal throws, the
	 * loop stops and no rows are deleted, because the delete runs only after the loop.
	 */
	private void deleteAllResourcesOfAssetDefinition(ILPAssetDefinition definition) {
		try {
			Where<ILPResource, Integer> where = persistenceManager.getResourceDao().queryBuilder().where();
			where.eq("ZASSETDEFINITION", definition.getPk());
			DeleteBuilder<ILPResource, Integer> deleteBuilder = persistenceManager.getResourceDao().deleteBuilder();
			deleteBuilder.where().eq("ZASSETDEFINITION", definition.getPk());
			for (ILPResource resource : where.query()) {
				/*
				 * delete the local asset server resource
				 */
				ILPResourceManager.instance().deleteLocalAssetServerResource(resource);
			}
			deleteBuilder.delete();
		} catch (Exception e) {
			logger.error("Could not delete resources of exerciseDefinition: " + definition, e);
		}
	}
	
	public ContentState isExerciseProductFullyLoaded(ILPExerciseProduct product) {
		try {
			QueryBuilder<ILPExerciseDefinition, Integer> qbLoaded = persistenceManager.getExerciseDefinitionDao().queryBuilder();
			QueryBuilder<ILPExerciseDefinition, Integer> qbNotLoaded = persistenceManager.getExerciseDefinitionDao().queryBuilder();
			Where<ILPExerciseDefinition, Integer> whereLoaded = qbLoaded.where();
			Where<ILPExerciseDefinition, Integer> whereNotLoaded = qbNotLoaded.where();
			whereLoaded.eq("ZCONTENTLOADED", true).and().eq("ZEXERCISEPRODUCT", product.getPk());
			// A null ZCONTENTLOADED counts as not loaded.
			whereNotLoaded.eq("ZCONTENTLOADED", false).or().isNull("ZCONTENTLOADED").and().eq("ZEXERCISEPRODUCT", product.getPk());
			long countLoaded = qbLoaded.countOf();
			long countNotLoaded = qbNotLoaded.countOf();
			// For example, 3 loaded and 0 not loaded gives FULLY_LOADED, and 3 and 2 gives
			// PARTIALLY_LOADED. A product with no definitions at all gives NOT_LOADED. UNDEFINED
			// is returned only when a query throws.
			if(countLoaded > 0 && countNotLoaded == 0){
				return ContentState.CONTENT_STATE_FULLY_LOADED;
			} else if (countLoaded > 0 && countNotLoaded > 0){
				return ContentState.CONTENT_STATE_PARTIALLY_LOADED;
			} else if (countLoaded == 0 && countNotLoaded > 0){
				return ContentState.CONTENT_STATE_NOT_LOADED;
			} else if (countLoaded == 0 && countNotLoaded == 0){
				return ContentState.CONTENT_STATE_NOT_LOADED;
			}
		} catch (Exception e) {
			logger.error("Could not count records of loaded exerciseDefinitions: " + product, e);
		}
		return ContentState.CONTENT_STATE_UNDEFINED;
	}
	
	public ContentState isTopicProductFullyLoaded(ILPTopicProduct product) {
		try {
			QueryBuilder<ILPTopicDefinition, Integer> qbLoaded = persistenceManager.getTopicDefinitionDao().queryBuilder();
			QueryBuilder<ILPTopicDefinition, Integer> qbNotLoaded = persistenceManager.getTopicDefinitionDao().queryBuilder();
			Where<ILPTopicDefinition, Integer> whereLoaded = qbLoaded.where();
			Where<ILPTopicDefinition, Integer> whereNotLoaded = qbNotLoaded.where();
			whereLoaded.eq("ZCONTENTLOADED", true).and().eq("ZTOPICPRODUCT", product.getPk());
			whereNotLoaded.eq("ZCONTENTLOADED", false).or().isNull("ZCONTENTLOADED").and().eq("ZTOPICPRODUCT", product.getPk());
			long countLoaded = qbLoaded.countOf();
			long countNotLoaded = qbNotLoaded.countOf();
			if(countLoaded > 0 && countNotLoaded == 0){
				return ContentState.CONTENT_STATE_FULLY_LOADED;
			} else if (countLoaded > 0 && countNotLoaded > 0){
				return ContentState.CONTENT_STATE_PARTIALLY_LOADED;
			} else if (countLoaded == 0 && countNotLoaded > 0){
				return ContentState.CONTENT_STATE_NOT_LOADED;
			} else if (countLoaded == 0 && countNotLoaded == 0){
				return ContentState.CONTENT_STATE_NOT_LOADED;
			}
		} catch (Exception e) {
			logger.error("Could not count records of loaded topicDefinitions: " + product, e);
		}
		return ContentState.CONTENT_STATE_UNDEFINED;
	}
	
	public ContentState isIssueProductFullyLoaded(ILPIssueProduct product) {
		try {
			ForeignCollection<ILPTopicProduct> topicProducts = product.getTopicProducts();
			ForeignCollection<ILPExerciseProduct> exerciseProducts = product.getExerciseProducts();
			// Reloads both collections from the database so that children added or removed since
			// this product was loaded are counted.
			topicProducts.refreshCollection();
			exerciseProducts.refreshCollection();
			
			// An issue product with no topic and no exercise products counts as fully loaded.
			if (topicProducts.isEmpty() && exerciseProducts.isEmpty()) {
				return ContentState.CONTENT_STATE_FULLY_LOADED;
			}
			
			boolean areAllExerciseProductsOfIssueFullyLoaded;
			int exerciseProductFullyLoadedCount = 0;
			
			for (ILPExerciseProduct exerciseProduct : exerciseProducts) {
				if (exerciseProduct.getEProduct().getContentState().intValue() == ContentState.CONTENT_STATE_FULLY_LOADED.getType()) {
					exerciseProductFullyLoadedCount++;
				}
			}
			
			// An empty exercise collection gives 0 == 0 here and counts as all loaded. A case with
			// only topics then depends on the topics alone.
			areAllExerciseProductsOfIssueFullyLoaded = exerciseProductFullyLoadedCount == exerciseProducts.size();
			
			boolean areAllTopicProductsOfIssueFullyLoaded;
			int topicProductFullyLoadedCount = 0;
			
			for (ILPTopicProduct topicProduct : topicProducts) {
				if (topicProduct.getEProduct().getContentState().intValue() == ContentState.CONTENT_STATE_FULLY_LOADED.getType()) {
					topicProductFullyLoadedCount++;
				}
			}
			
			areAllTopicProductsOfIssueFullyLoaded = topicProductFullyLoadedCount == topicProducts.size();
			
			if (areAllExerciseProductsOfIssueFullyLoaded && areAllTopicProductsOfIssueFullyLoaded) {
				return ContentState.CONTENT_STATE_FULLY_LOADED;
			}
			if (exerciseProductFullyLoadedCount > 0 || topicProductFullyLoadedCount > 0) {
				return ContentState.CONTENT_STATE_PARTIALLY_LOADED;
			}
			
		} catch (Exception e) {
			// Unlike the other checks, any exception here, including a child without an EProduct,
			// yields NOT_LOADED rather than UNDEFINED.
			logger.error("Could not check issueProduct for loaded content. ", e);
			return ContentState.CONTENT_STATE_NOT_LOADED;
		}
		return ContentState.CONTENT_STATE_NOT_LOADED;
	}
	
	/**
	 * Both parts fully loaded gives FULLY_LOADED. Any loaded issue or exercise product gives
	 * PARTIALLY_LOADED, and both NOT_LOADED gives NOT_LOADED. Because the exercise check reports
	 * FULLY_LOADED when there are no exercise products, a course with 2 of 2 issues loaded and no
	 * exercise products is FULLY_LOADED. A course with no issues and no exercises gives NOT_LOADED
	 * plus FULLY_LOADED, which is PARTIALLY_LOADED.
	 */
	public ContentState isCourseProductFullyLoaded(ILPCourseProduct product) {
		try {
			ContentState areAllIssueProductsOfCourseProductFullyLoaded = areAllIssueProductsOfCourseProductFullyLoaded(product);
			
			ContentState areAllExerciseProductsOfCourseProductFullyLoaded = areAllExerciseProductsOfCourseProductFullyLoaded(product);
			
			if (areAllIssueProductsOfCourseProductFullyLoaded == ContentState.CONTENT_STATE_FULLY_LOADED
					&& areAllExerciseProductsOfCourseProductFullyLoaded == ContentState.CONTENT_STATE_FULLY_LOADED) {
				return ContentState.CONTENT_STATE_FULLY_LOADED;
			}
			if (areAllIssueProductsOfCourseProductFullyLoaded == ContentState.CONTENT_STATE_PARTIALLY_LOADED
					|| areAllIssueProductsOfCourseProductFullyLoaded == ContentState.CONTENT_STATE_FULLY_LOADED) {
				return ContentState.CONTENT_STATE_PARTIALLY_LOADED;
			}
			
			if (areAllExerciseProductsOfCourseProductFullyLoaded == ContentState.CONTENT_STATE_PARTIALLY_LOADED
					|| areAllExerciseProductsOfCourseProductFullyLoaded == ContentState.CONTENT_STATE_FULLY_LOADED) {
				return ContentState.CONTENT_STATE_PARTIALLY_LOADED;
			}
			if (areAllIssueProductsOfCourseProductFullyLoaded == ContentState.CONTENT_STATE_NOT_LOADED
					&& areAllExerciseProductsOfCourseProductFullyLoaded == ContentState.CONTENT_STATE_NOT_LOADED) {
				return ContentState.CONTENT_STATE_NOT_LOADED;
			}
		} catch (Exception e) {
			logger.error("Could not check if courseProduct is fully loaded: " + product, e);
		}
		// Reached only when a helper throws.
		return ContentState.CONTENT_STATE_UNDEFINED;
	}
	
	/**
	 * Only products whose EProduct state is fully loaded are counted. Partially loaded ones count
	 * the same as not loaded.
	 */
	private ContentState areAllExerciseProductsOfCourseProductFullyLoaded(ILPCourseProduct product) throws SQLException {
		/*
		 * get count of all exercise products of this course product
		 */
		Where<ILPExerciseProduct, Integer> whereTotal = persistenceManager.getExerciseProductDao().queryBuilder().where();
		whereTotal.eq("ZCOURSEPRODUCT", product.getPk());
		long countOfTotal = whereTotal.countOf();
		
		/*
		 * get count of all exercise products that are fully loaded
		 */
		Where<ILPExerciseProduct, Integer> whereLoaded = persistenceManager.getExerciseProductDao().queryBuilder().where();
		
		List<Integer> contentStateList = new ArrayList<Integer>();
		/*
		 * get count of fully loaded exercise products
		 */
		contentStateList.add(ContentState.CONTENT_STATE_FULLY_LOADED.getType());
		/*
		 * fetch all EProducts matching the given content states
		 */
		QueryBuilder<ILPEProduct, Integer> eProductLoadedQueryBuilder = getEProductQueryBuilderByContentStates(contentStateList);
		/*
		 * exercise products of this course product whose EProduct has one of the given content states
		 */
		whereLoaded.eq("ZCOURSEPRODUCT", product.getPk()).and().in("ZEPRODUCT", eProductLoadedQueryBuilder.query());
		long countOfLoaded = whereLoaded.countOf();
		// With no exercise products both counts are 0, which gives FULLY_LOADED. The issue check
		// below deliberately differs on this case.
		if (countOfLoaded == countOfTotal) {
			return ContentState.CONTENT_STATE_FULLY_LOADED;
		} else if (countOfLoaded > 0) {
			return ContentState.CONTENT_STATE_PARTIALLY_LOADED;
		} else if (countOfLoaded == 0) {
			return ContentState.CONTENT_STATE_NOT_LOADED;
		}
		return ContentState.CONTENT_STATE_UNDEFINED;
	}
	
	private ContentState areAllIssueProductsOfCourseProductFullyLoaded(ILPCourseProduct product) throws SQLException {
		/*
		 * get count of all issue products of this course product
		 */
		Where<ILPIssueProduct, Integer> whereTotal = persistenceManager.getIssueProductDao().queryBuilder().where();
		whereTotal.eq("ZCOURSEPRODUCT", product.getPk());
		long countOfTotal = whereTotal.countOf();
		
		/*
		 * get count of all issue products that are fully loaded
		 */
		Where<ILPIssueProduct, Integer> whereLoaded = persistenceManager.getIssueProductDao().queryBuilder().where();
		
		List<Integer> contentStateList = new ArrayList<Integer>();
		/*
		 * get count of fully loaded issue products
		 */
		contentStateList.add(ContentState.CONTENT_STATE_FULLY_LOADED.getType());
		/*
		 * fetch all EProducts matching the given content states
		 */
		QueryBuilder<ILPEProduct, Integer> eProductLoadedQueryBuilder = getEProductQueryBuilderByContentStates(contentStateList);
		/*
		 * issue products of this course product whose EProduct has one of the given content states
		 */
		whereLoaded.eq("ZCOURSEPRODUCT", product.getPk()).and().in("ZEPRODUCT", eProductLoadedQueryBuilder.query());
		long countOfLoaded = whereLoaded.countOf();
		// The countOfTotal > 0 check makes a course with no issue products NOT_LOADED instead of
		// FULLY_LOADED.
		if (countOfTotal > 0 && countOfLoaded == countOfTotal) {
			return ContentState.CONTENT_STATE_FULLY_LOADED;
		} else if (countOfLoaded > 0) {
			return ContentState.CONTENT_STATE_PARTIALLY_LOADED;
		} else if (countOfLoaded == 0) {
			return ContentState.CONTENT_STATE_NOT_LOADED;
		}
		return ContentState.CONTENT_STATE_UNDEFINED;
	}
	
	/**
	 * Callers pass one or more ContentState type values to match against ZCONTENTSTATE.
	 */
	private QueryBuilder<ILPEProduct, Integer> getEProductQueryBuilderByContentStates(List<Integer> contentStateList) throws SQLException {
		QueryBuilder<ILPEProduct, Integer> qbEProduct = persistenceManager.getEProductDao().queryBuilder();
		qbEProduct.where().in("ZCONTENTSTATE", contentStateList);
		return qbEProduct;
	}
	
	/**
	 * Returns null when the lookup throws. The matching rows are handed to firstObjectWithWarning.
	 */
	public ILPIdentityProvider fetchIdentityProviderByIdentifier(String identifier) {
		try {
			Where<ILPIdentityProvider, Integer> where = persistenceManager.getIdentityProviderDao().queryBuilder().where();
			where.eq("ZILPIDENTITYPROVIDERIDENTIFIER", identifier);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch identityProvider by identifier: " + identifier, e);
		}
		return null;
	}
	
	/**
	 * Any failure, checked or not, is rethrown wrapped in a PersistenceException.
	 */
	public List<ILPIdentityProvider> fetchIdentityProvidersOfOrderSystem(ILPOrderSystem system) throws PersistenceException {
		try {
			return persistenceManager.lookupIdentityProviderForOrderSystem(system);
		} catch (Exception e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * Any exception from the lookup is wrapped in PersistenceException. Most other fetches in this
	 * class instead log the error and return null or an empty list.
	 */
	public List<ILPOrderSystem> fetchOrderSystemsByIdentityProvider( ILPIdentityProvider identityProvider ) throws PersistenceException {
		try {
			return this.persistenceManager.lookupOrderSystemForIdentityProvider( identityProvider );
		} catch ( Exception e ) {
			throw new PersistenceException( e );
		}
	}

	/**
	 * Same wrapping as above; includeInactive is passed through to the lookup as given.
	 */
	public List<ILPOrderSystem> fetchOrderSystemsOfUser( ILPUser user, boolean includeInactive ) throws PersistenceException {
		try {
			return this.persistenceManager.lookupOrderSystemsForUser( user, includeInactive );
		} catch ( Exception e ) {
			throw new PersistenceException( e );
		}
	}

	/**
	 * A null user fails inside the try block, so the method logs the error and returns null
	 * instead of throwing.
	 */
	public List<ILPAccount> fetchAccountsOfUser(ILPUser user) {
		try {
			Dao<ILPAccount, Integer> accountDao = this.persistenceManager.getAccountDao();
			QueryBuilder<ILPAccount, Integer> qb = accountDao.queryBuilder();
			Where<ILPAccount, Integer> where = qb.where();
			where.eq("ZUSER", user.getPk());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not get all accounts from user: " + user, e);
		}
		return null;
	}

	/**
	 * Returns null on any failure, so callers must check for null before iterating.
	 */
	public List<ILPLicense> fetchAllLicenses() {
		try {
			QueryBuilder<ILPLicense, Integer> licenseBuilder = this.persistenceManager.getLicenseDao().queryBuilder();
			return licenseBuilder.query();
		} catch (Exception e) {
			logger.error("Could not fetch all licenses. ", e);
		}
		return null;
	}

	/**
	 * Each strategy is matched by its code, and a license qualifies if it has any one of them. On
	 * failure this returns an empty list, whereas fetchAllLicenses returns null.
	 */
	public List<ILPLicense> fetchAllLicensesWithLicenseStrategies( ILPLicense.LicenseStrategy ... specifications) {
		try {
			final List<Object> strategies = new ArrayList<>();
			for (ILPLicense.LicenseStrategy specification : specifications) {
				strategies.add(specification.getCode());
			}
			QueryBuilder<ILPLicense, Integer> licenseBuilder = this.persistenceManager.getLicenseDao().queryBuilder();
			Where<ILPLicense, Integer> where = licenseBuilder.where();
			where.in("ZLICENSESTRATEGY", strategies);
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch all licenses by strategy: " + specifications, e);
		}
		return new ArrayList<>();
	}

	public List<ILPOrderSystem> fetchAllOrderSystemsWithImages( boolean publishedImageListsOnly ) {
		try {
			QueryBuilder<ILPOrderSystem, Integer> orderSystemBuilder = this.persistenceManager.getOrderSystemDao().queryBuilder();
			Where<ILPOrderSystem, Integer> where = orderSystemBuilder.where();
			QueryBuilder<ILPImageZipDescriptor, Integer> zipDescriptorBuilder = this.persistenceManager.getImageZipDescriptorDao().queryBuilder();
			Where<ILPImageZipDescriptor, Integer> descriptorWhere = zipDescriptorBuilder.where();
			if ( publishedImageListsOnly ) {
				// The published-lists-only case matches descriptors whose current version is
				// missing or differs from the latest version. In SQL, ne() against a NULL latest
				// version is never true, so a descriptor with a current version but no latest
				// version is excluded here.
				descriptorWhere.isNull( "ZIMAGESZIPCURRENTVERSION" ).or().ne( "ZIMAGESZIPCURRENTVERSION", new ColumnArg( "ZIMAGESZIPLATESTVERSION" ));
			} else {
				// Otherwise any descriptor that has a current version qualifies, whether or not it
				// matches the latest.
				descriptorWhere.isNotNull( "ZIMAGESZIPCURRENTVERSION" );
			}
			where.in("ZIMAGEZIPDESCRIPTOR", descriptorWhere.query());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch all unsynchronized orderSystems. ", e);
		}
		return null;
	}

	/**
	 * With false, no condition is added and every order system is returned. Rows with
	 * ZMANAGECOUPONS false are never selected on their own.
	 */
	public List<ILPOrderSystem> fetchAllOrderSystemsManageCoupons( boolean manageCouponsOnly ) {
		try {
			QueryBuilder<ILPOrderSystem, Integer> orderSystemBuilder = this.persistenceManager.getOrderSystemDao().queryBuilder();
			Where<ILPOrderSystem, Integer> where = orderSystemBuilder.where();
			if (manageCouponsOnly) {
				where.eq("ZMANAGECOUPONS", manageCouponsOnly);
			}
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch all orderSystems with manageCouponsOnly: " + manageCouponsOnly, e);
		}
		return null;
	}

	public List<ILPIdentityProvider> fetchAllIdentityProvidersWithImages( boolean publishedImageListsOnly ) {
		try {
			QueryBuilder<ILPIdentityProvider, Integer> identityProviderBuilder = this.persistenceManager.getIdentityProviderDao().queryBuilder();
			Where<ILPIdentityProvider, Integer> where = identityProviderBuilder.where();
			QueryBuilder<ILPImageZipDescriptor, Integer> zipDescriptorBuilder = this.persistenceManager.getImageZipDescriptorDao().queryBuilder();
			Where<ILPImageZipDescriptor, Integer> descriptorWhere = zipDescriptorBuilder.where();
			if ( publishedImageListsOnly ) {
				descriptorWhere.isNull( "ZIMAGESZIPCURRENTVERSION" ).or().ne( "ZIMAGESZIPCURRENTVERSION", new ColumnArg( "ZIMAGESZIPLATESTVERSION" ));
			} else {
				descriptorWhere.isNotNull( "ZIMAGESZIPCURRENTVERSION" );
			}
			where.in("ZIMAGEZIPDESCRIPTOR", descriptorWhere.query());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch all unsynchroized identityProvider. ", e);
		}
		return null;
	}

	/**
	 * A newly built item is not saved here; the caller has to persist it. A lookup failure returns
	 * null rather than a new item, so callers must tell null apart from an unsaved new item.
	 */
	public ILPLocalStoreItem fetchOrCreateLocalStoreItem(ILPTopic topic, String segment, String key) {
		ILPLocalStoreItem localStoreItem = null;
		try {
			Dao<ILPLocalStoreItem, Integer> localStoreItemDao = this.persistenceManager.getLocalStoreItemDao();
			QueryBuilder<ILPLocalStoreItem, Integer> qb = localStoreItemDao.queryBuilder();
			Where<ILPLocalStoreItem, Integer> where = qb.where();
			where.eq("ZTOPIC", topic).and().eq("ZSEGMENT", segment).and().eq("ZKEY", key);

			// A null result from firstObject is what triggers creating the item. The topic entity
			// is compared as a whole object, not by getPk().
			localStoreItem = firstObject(where.query());
			if (localStoreItem == null) {
				localStoreItem = new ILPLocalStoreItem();
				localStoreItem.setTopic(topic);
				localStoreItem.setSegment(segment);
				localStoreItem.setKey(key);
			}
			return localStoreItem;
		} catch (Exception e) {
			logger.error("Could not fetch localStoreItem with topic: " + topic + ", segment: " + segment + ", key: " + key, e);
			return null;
		}
	}

	/**
	 * Exercise-keyed twin of the topic variant, with the same rules: a new item is not persisted,
	 * and null is returned on failure.
	 */
	public ILPLocalStoreItem fetchOrCreateLocalStoreItem(ILPExercise exercise, String segment, String key) {
		ILPLocalStoreItem localStoreItem = null;
		try {
			Dao<ILPLocalStoreItem, Integer> localStoreItemDao = this.persistenceManager.getLocalStoreItemDao();
			QueryBuilder<ILPLocalStoreItem, Integer> qb = localStoreItemDao.queryBuilder();
			Where<ILPLocalStoreItem, Integer> where = qb.where();
			where.eq("ZEXERCISE", exercise).and().eq("ZSEGMENT", segment).and().eq("ZKEY", key);

			localStoreItem = firstObject(where.query());
			if (localStoreItem == null) {
				localStoreItem = new ILPLocalStoreItem();
				localStoreItem.setExercise(exercise);
				localStoreItem.setSegment(segment);
				localStoreItem.setKey(key);
			}
			return localStoreItem;
		} catch (Exception e) {
			logger.error("Could not fetch localStoreItem with exercise: " + exercise + ", segment: " + segment + ", key: " + key, e);
			return null;
		}
	}


	/**
	 * firstObjectWithWarning is used wherever one row per key is expected. Null is returned both
	 * when nothing matches and when the query fails.
	 */
	public ILPAgent fetchAgentByIdentifier(String agentIdentifier) {
		try {
			Dao<ILPAgent, Integer> agentDao = this.persistenceManager.getAgentDao();
			QueryBuilder<ILPAgent, Integer> qb = agentDao.queryBuilder();
			Where<ILPAgent, Integer> where = qb.where();
			where.eq("ZAGENTIDENTIFIER", agentIdentifier);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch agent by identifier: " + agentIdentifier, e);
			return null;
		}
	}

	public List<ILPLicense> fetchAllUnobtainedLicenses() {
		try {
			// Fetch all unobtained licenses, which are having an EProduct fully or partially loaded.
			QueryBuilder<ILPLicense, Integer> licenseBuilder = this.persistenceManager.getLicenseDao().queryBuilder();
			Where<ILPLicense, Integer> licenseWhere = licenseBuilder.where();
			// "Unobtained" means valid state and a ZLICENSEUSAGE flag of false.
			licenseWhere.eq( "ZLICENSESTATE", ILPLicense.LicenseState.LICENSE_STATE_VALID.getType()).and().eq( "ZLICENSEUSAGE", false );
			QueryBuilder<ILPEProduct, Integer> eProductBuilder = this.persistenceManager.getEProductDao().queryBuilder();
			Where<ILPEProduct, Integer> eProductWhere = eProductBuilder.where();
			// Only licenses from the valid and unused query are accepted here, and that query is
			// executed before this one.
			eProductWhere.in( "ZCONTENTSTATE", ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED.getType(), ILPBookTypes.ContentState.CONTENT_STATE_PARTIALLY_LOADED.getType()).and().in( "ZLICENSE", licenseWhere.query() );
			List<ILPEProduct> productList = eProductWhere.query();

			List<ILPLicense> licenseList = new ArrayList<>();
			// The result is built from the matching e-products, not from the license query. A
			// license is listed once per matching e-product, so it can appear more than once, and
			// a license without a loaded e-product is left out.
			for ( ILPEProduct eProduct : productList ) {
				licenseList.add( eProduct.getLicense() );
			}
			return licenseList;
		} catch (Exception e) {
			logger.error("Could not fetch all unobtained licenses, reason:", e);
		}
		return null;
	}

	/**
	 * Selects licenses that are in use and bound to the device strategy.
	 */
	public List<ILPLicense> fetchAllObtainedDeviceLicenses() {
		try {
			QueryBuilder<ILPLicense, Integer> licenseBuilder = this.persistenceManager.getLicenseDao().queryBuilder();
			Where<ILPLicense, Integer> licenseWhere = licenseBuilder.where();
			licenseWhere.eq( "ZLICENSEUSAGE", true ).and().eq( "ZLICENSESTRATEGY", ILPLicense.LicenseStrategy.LICENSE_STRATEGY_DEVICE.getCode() );
			return licenseWhere.query();
		} catch (Exception e) {
			logger.error("Could not fetch all unobtained licenses, reason:", e);
		}
		return null;
	}

	/**
	 * A row must match one of the names, the given type code and the mandant id all at once.
	 */
	public List<ILPClassification> fetchClassificationOfClassificationType_names_mandantId( ILPClassification.ClassificationType classificationType, List<String> names, String mandantId) {
		try {
			Dao<ILPClassification, Integer> classificationDao = this.persistenceManager.getClassificationDao();
			QueryBuilder<ILPClassification, Integer> qb = classificationDao.queryBuilder();
			Where<ILPClassification, Integer> where = qb.where();
			where.in("ZNAME", names).and().eq("ZTYPE", classificationType.getCode()).and().eq("ZMANDANTID", mandantId);
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch classifications with type: " + classificationType + " names: " + names + " and mandantid: " + mandantId, e);
		}
		return null;
	}

	/**
	 * Fetch and write are separate steps with no lock, so two concurrent callers for a new key can
	 * both take the create path. A failed lookup also returns null and is handled as a missing
	 * key, so it creates a row.
	 */
	public ILPSystemProperty updateOrCreateSystemProperty(String key, String value) {
		ILPSystemProperty systemProperty = fetchSystemPropertyByKey( key );
		if (systemProperty != null) {
			// The value is set on the in-memory object before the update. If the update fails, the
			// caller gets null, but this object already holds the new value.
			systemProperty.setValue(value);
			try {
				Dao<ILPSystemProperty, Integer> iLPSystemPropertyDao = this.persistenceManager.getSystemPropertyDao();
				iLPSystemPropertyDao.update(systemProperty);
			} catch (SQLException e) {
				logger.error("Could not update ILPSystemProperty ZVALUE = "+ value + " where ZKEY = " + key, e);
				return null;
			}
		} else {
			systemProperty = new ILPSystemProperty();
			systemProperty.setKey(key);
			systemProperty.setValue(value);
			try {
				Dao<ILPSystemProperty, Integer> iLPSystemPropertyDao = this.persistenceManager.getSystemPropertyDao();
				iLPSystemPropertyDao.create(systemProperty);
			} catch (SQLException e) {
				logger.error("Could not create ILPSystemProperty with ZVALUE = "+ value + " and ZKEY = " + key, e);
				return null;
			}
		}
		return systemProperty;
	}

	public ILPSystemProperty fetchSystemPropertyByKey(String key) {
		try {
			Dao<ILPSystemProperty, Integer> iLPSystemPropertyDao = this.persistenceManager.getSystemPropertyDao();
			QueryBuilder<ILPSystemProperty, Integer> qb = iLPSystemPropertyDao.queryBuilder();
			Where<ILPSystemProperty, Integer> where = qb.where();
			where.eq("ZKEY", key);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not get ILPSystemProperty with ZKEY = "+ key, e);
			return null;
		}
	}

	public IAMessage fetchIAMessageByUid(String uid) {
		try {
			Dao<IAMessage, Integer> iAMessageDao = this.persistenceManager.getMessageDao();
			QueryBuilder<IAMessage, Integer> qb = iAMessageDao.queryBuilder();
			Where<IAMessage, Integer> where = qb.where();
			where.eq("ZMESSAGEUID", uid);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch IAMessage with uid: " + uid, e);
		}
		return null;
	}

	/**
	 * A failure yields an empty list, so it cannot be told apart from having no messages with that
	 * status.
	 */
	public List<IAMessage> fetchMessagesByStatus(IAMessage.MessageStatus status) {
		try {
			Dao<IAMessage, Integer> iAMessageDao = this.persistenceManager.getMessageDao();
			QueryBuilder<IAMessage, Integer> qb = iAMessageDao.queryBuilder();
			Where<IAMessage, Integer> where = qb.where();
			where.eq("ZMESSAGESTATUS", status.getCode());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not get List of IAMessages with ZMESSAGESTATUS = " + status, e);
			return new ArrayList<>();
		}
	}

	/**
	 * Selects outbound messages whose next delivery time is now or earlier. DateTime.now() is read
	 * when the query is built. A message with a NULL ZNEXTDELIVERYAT never satisfies le() in SQL,
	 * so it is never returned.
	 */
	public List<IAMessage> fetchReadyToSendMessages() {
		try {
			Dao<IAMessage, Integer> iAMessageDao = this.persistenceManager.getMessageDao();
			QueryBuilder<IAMessage, Integer> qb = iAMessageDao.queryBuilder();
			Where<IAMessage, Integer> where = qb.where();
			where.eq("ZMESSAGESTATUS", IAMessage.MessageStatus.MESSAGE_STATUS_OUTBOUND_WAITING.getCode()).and().le("ZNEXTDELIVERYAT", DateTime.now());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not get List of IAMessages with ZMESSAGESTATUS = " + IAMessage.MessageStatus.MESSAGE_STATUS_OUTBOUND_WAITING + " and next delivery <= " + DateTime.now(), e);
			return new ArrayList<>();
		}
	}

	/**
	 * All three values must match, and the status is compared by its code.
	 */
	public List<IAMessage> fetchMessagesByDestinationUidAndStatusAndObserver(String destinationUid, IAMessage.MessageStatus status, int observer) {
		try {
			Dao<IAMessage, Integer> iAMessageDao = this.persistenceManager.getMessageDao();
			QueryBuilder<IAMessage, Integer> qb = iAMessageDao.queryBuilder();
			Where<IAMessage, Integer> where = qb.where();
			where.eq("ZDESTINATIONUID", destinationUid).and().eq("ZMESSAGESTATUS", status.getCode()).and().eq("ZOBSERVER", observer);
			return where.query();
		} catch (Exception e) {
			logger.error("Could not get IAMessage with ZDESTINATIONUID = " + destinationUid, e);
			return new ArrayList<>();
		}
	}

	/**
	 * The lookup uses the Z_PK column and returns null if no row has that pk or if the query
	 * fails.
	 */
	public IAMessage fetchIAMessageByPk( int pk ) {
		try {
			Dao<IAMessage, Integer> iAMessageDao = this.persistenceManager.getMessageDao();
			QueryBuilder<IAMessage, Integer> qb = iAMessageDao.queryBuilder();
			Where<IAMessage, Integer> where = qb.where();
			where.eq("Z_PK", pk);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch IAMessage with pk: " + pk, e);
		}
		return null;
	}

	public List<IAMessage> fetchReceivedIAMessages() {
		try {
			Dao<IAMessage, Integer> iAMessageDao = this.persistenceManager.getMessageDao();
			QueryBuilder<IAMessage, Integer> qb = iAMessageDao.queryBuilder();
			// orderBy with ascending set to false returns the most recently received messages
			// first.
			Where<IAMessage, Integer> where = qb.orderBy("ZRECEIVEDAT", false).where();
			where.eq("ZMESSAGESTATUS", IAMessage.MessageStatus.MESSAGE_STATUS_INBOUND_DELIVERED.getCode());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch received IAMessages", e);
			return new ArrayList<>();
		}
	}

	public List<IAMessage> fetchReceivedIAMessagesWithContentTypes(List<Integer> msgTypes) {
		try {
			Dao<IAMessage, Integer> iAMessageDao = this.persistenceManager.getMessageDao();
			QueryBuilder<IAMessage, Integer> qb = iAMessageDao.queryBuilder();
			// Sorted by receive time with the newest first. All listed content types must belong
			// to delivered inbound messages.
			Where<IAMessage, Integer> where = qb.orderBy("ZRECEIVEDAT", false).where();
			where.eq("ZMESSAGESTATUS", IAMessage.MessageStatus.MESSAGE_STATUS_INBOUND_DELIVERED.getCode()).and().in("ZCONTENTTYPE", msgTypes);
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch received IAMessages with contentTypes", e);
			return new ArrayList<>();
		}
	}

	/**
	 * Unlike the neighbouring fetches, SQL errors are thrown to the caller rather than logged.
	 */
	public List<IAMessage> fetchReceivedIAMessagesWithFilterContentType( ILPMessageContentType filterContentType, List<Integer> msgTypes) throws SQLException {
		Dao<IAMessage, Integer> iAMessageDao = this.persistenceManager.getMessageDao();
		QueryBuilder<IAMessage, Integer> qb = iAMessageDao.queryBuilder();
		Where<IAMessage, Integer> where = qb.orderBy("ZRECEIVEDAT", false).where();
		where.eq("ZMESSAGESTATUS", IAMessage.MessageStatus.MESSAGE_STATUS_INBOUND_DELIVERED.getCode());
		// A concrete filter type replaces the msgTypes list entirely. Only a null or
		// CONTENT_TYPE_UNDEFINED filter falls back to the list.
		if ( filterContentType != null && filterContentType != ILPMessageContentType.CONTENT_TYPE_UNDEFINED ) {
			where.and().eq( "ZCONTENTTYPE", filterContentType.getCode());
		} else {
			where.and().in("ZCONTENTTYPE", msgTypes);
		}
		return where.query();
	}

	/**
	 * countOf only accepts a prepared query built as a count query, so setCountOf(true) must be
	 * set before prepare(). Without it countOf throws, the catch swallows the error, and the
	 * method returns 0. Any failure also returns 0, which looks the same as having no matching
	 * messages.
	 */
	public long countIncomingMessagesWithPresentationStateAndContentTypes( IAMessage.PresentationStatus presentationStatus, List<Integer> contentTypes ) {
		try {
			Dao<IAMessage, Integer> iAMessageDao = this.persistenceManager.getMessageDao();
			QueryBuilder<IAMessage, Integer> qb = iAMessageDao.queryBuilder();
			qb.setCountOf( true );
			Where<IAMessage, Integer> where = qb.where();
			where.eq("ZPRESENTATIONSTATE", presentationStatus.getCode()).and().eq("ZMESSAGESTATUS", IAMessage.MessageStatus.MESSAGE_STATUS_INBOUND_DELIVERED.getCode()).and().in("ZCONTENTTYPE", contentTypes);
			PreparedQuery<IAMessage> query = where.prepare();
			return iAMessageDao.countOf(query);
		} catch (Exception e) {
			logger.error("Could not count number of IAMessage with presentation status: " + presentationStatus, e);
		}
		return 0;
	}

	/**
	 * Returns an empty list, not null, when the query fails.
	 */
	public List<ILPDestinationDefinition> fetchAllDestinationDefinitions() {
		try {
			QueryBuilder<ILPDestinationDefinition, Integer> defBuilder = this.persistenceManager.getDestinationDefDao().queryBuilder();
			return defBuilder.query();
		} catch (Exception e) {
			logger.error( "Could not fetch all ILPDestinationDefinition", e );
		}
		return new ArrayList<>();
	}

	/**
	 * Keeps only definitions that reference a course product.
	 */
	public List<ILPDestinationDefinition> fetchAllDestinationDefinitionsHavingCourse() {
		try {
			QueryBuilder<ILPDestinationDefinition, Integer> defBuilder = this.persistenceManager.getDestinationDefDao().queryBuilder();
			Where<ILPDestinationDefinition, Integer> where = defBuilder.where();
			where.isNotNull( "ZCOURSEPRODUCT" );
			return where.query();
		} catch (Exception e) {
			logger.error( "Could not fetch all ILPDestinationDefinition having courseDef", e );
		}
		return new ArrayList<>();
	}

	/**
	 * Looks up by ZID, which is expected to be unique, and returns null if none matches or the
	 * query fails.
	 */
	public ILPDestinationDefinition fetchDestinationDefinitionWithIdentifier(String identifier) {
		try {
			QueryBuilder<ILPDestinationDefinition, Integer> defBuilder = this.persistenceManager.getDestinationDefDao().queryBuilder();
			Where<ILPDestinationDefinition, Integer> where = defBuilder.where();
			where.eq( "ZID", identifier );
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch destinationDefinition with id: " + identifier, e);
			return null;
		}
	}

	/**
	 * Deletes every definition of the environment whose ZID is not in identifiers, so the list
	 * works as a keep-list. The return value is the number of rows deleted, or 0 on failure, and
	 * failures are logged only at info level.
	 */
	public int deleteUnusedDestinationDefinitionsForEnvironment( List<String> identifiers, ILPEnvironment environment) {
		try {
			DeleteBuilder<ILPDestinationDefinition, Integer> destinationDef = this.persistenceManager.getDestinationDefDao().deleteBuilder();
			destinationDef.where().eq( "ZENVIRONMENT", environment.getPk() ).and().not().in( "ZID", identifiers).prepare();
			return destinationDef.delete();
		} catch (Exception e) {
			logger.info("Could not delete unused destination definitions for environment", e);
		}
		return 0;
	}

	/**
	 * Same keep-list delete, scoped to the mandant's pk.
	 */
	public int deleteUnusedDestinationDefinitionsForMandant( List<String> identifiers, ILPMandant mandant) {
		try {
			DeleteBuilder<ILPDestinationDefinition, Integer> destinationDefinition = this.persistenceManager.getDestinationDefDao().deleteBuilder();
			destinationDefinition.where().eq( "ZMANDANT", mandant.getPk() ).and().not().in( "ZID", identifiers).prepare();
			return destinationDefinition.delete();
		} catch (Exception e) {
			logger.info("Could not delete unused destination definitions for mandant", e);
		}
		return 0;
	}

	/**
	 * Same keep-list delete, scoped to the course product's pk.
	 */
	public int deleteUnusedDestinationDefinitionsForCourseProduct( List<String> identifiers, ILPCourseProduct courseProduct) {
		try {
			DeleteBuilder<ILPDestinationDefinition, Integer> destinationDef = this.persistenceManager.getDestinationDefDao().deleteBuilder();
			destinationDef.where().eq( "ZCOURSEPRODUCT", courseProduct.getPk() ).and().not().in( "ZID", identifiers).prepare();
			return destinationDef.delete();
		} catch (Exception e) {
			logger.info("Could not delete unused destination definitions for courseProduct", e);
		}
		return 0;
	}

	/**
	 * Deletes only the one definition with this ZID under the course product, and returns the
	 * number of rows removed.
	 */
	public int deleteDestinationDefinitionWithIdForCourseProduct( String identifier, ILPCourseProduct courseProduct) {
		try {
			DeleteBuilder<ILPDestinationDefinition, Integer> destinationDef = this.persistenceManager.getDestinationDefDao().deleteBuilder();
			destinationDef.where().eq( "ZCOURSEPRODUCT", courseProduct.getPk() ).and().eq( "ZID", identifier).prepare();
			return destinationDef.delete();
		} catch (Exception e) {
			logger.info( "Could not delete destination definitions for courseProduct: " + courseProduct + ". with id: " + identifier, e);
		}
		return 0;
	}

	/**
	 * The e-product is matched by pk, while the order system is passed as an entity. All three
	 * values must match.
	 */
	public ILPSkuMapping fetchSkuMappingByEProduct_orderSystem_externalSKu(ILPEProduct eProduct, ILPOrderSystem orderSystem, String externalSku) {
		try {
			Dao<ILPSkuMapping, Integer> skuMappingDao = this.persistenceManager.getSkuMappingDao();
			QueryBuilder<ILPSkuMapping, Integer> qb = skuMappingDao.queryBuilder();
			Where<ILPSkuMapping, Integer> where = qb.where();
			where.eq("ZEPRODUCT", eProduct.getPk()).and().eq("ZEXTERNALSKU", externalSku).and().eq("ZORDERSYSTEM", orderSystem);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch skuMapping from eProduct by eProduct: " + eProduct + " and externalSku: " + externalSku + ", orderSystemIdentifier: " + orderSystem);
		}
		return null;
	}

	/**
	 * The boolean is compared against ZCURRENT, so passing true looks up the scenario flagged as
	 * current.
	 */
	public ILPScenario fetchScenarioByCurrentKey( boolean key ) {
		try {
			Dao<ILPScenario, Integer> iLPScenarioDao = this.persistenceManager.getScenarioDao();
			QueryBuilder<ILPScenario, Integer> qb = iLPScenarioDao.queryBuilder();
			Where<ILPScenario, Integer> where = qb.where();
			where.eq("ZCURRENT", key);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not get ILPScenario with ZCURRENT = "+ key, e);
			return null;
		}
	}

	/**
	 * Only SQLException is caught here; other runtime exceptions reach the caller.
	 */
	public ILPScenario fetchScenarioById(String identifier) {
		try {
			QueryBuilder<ILPScenario, Integer> scenarioBuilder = this.persistenceManager.getScenarioDao().queryBuilder();
			Where<ILPScenario, Integer> where = scenarioBuilder.where();
			where.eq("ZID", identifier);
			return firstObjectWithWarning(where.query());
		} catch (SQLException e) {
			logger.error("Could not fetch scenario by id: " + identifier, e);
		}
		return null;
	}

	/**
	 * Selects specifications that are not soft-deleted and have no definition loaded yet. A
	 * failure yields an empty list.
	 */
	public List<ILPScenarioSpecification> fetchAllUnloadedScenarioSpecifications() {
		try {
			Dao<ILPScenarioSpecification, Integer> iLPScenarioSpecificationDao = this.persistenceManager.getScenarioSpecificationDao();
			QueryBuilder<ILPScenarioSpecification, Integer> qb = iLPScenarioSpecificationDao.queryBuilder();
			Where<ILPScenarioSpecification, Integer> where = qb.where();
			where.eq("ZDELETED", false).and().isNull("ZDEFINITION");
			return where.query();
		} catch (SQLException e) {
			logger.error("Could not get all ILPScenarioDefinitions",e);
			return new ArrayList<>();
		}
	}

	/**
	 * Soft-deleted rows are excluded even for a direct pk lookup, so a deleted specification
	 * returns null.
	 */
	public ILPScenarioSpecification fetchScenarioSpecificationByPk( int pk ) {
		try {
			QueryBuilder<ILPScenarioSpecification, Integer> qb = this.persistenceManager.getScenarioSpecificationDao().queryBuilder();
			Where<ILPScenarioSpecification, Integer> where = qb.where();
			where.eq("ZDELETED", false).and().eq("Z_PK", pk);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch specification with pk: " + pk, e);
		}
		return null;
	}

	/**
	 * Leaves out soft-deleted specifications. A failure yields an empty list rather than null.
	 */
	public List<ILPScenarioSpecification> fetchAllScenarioSpecifications() {
		try {
			Dao<ILPScenarioSpecification, Integer> iLPScenarioSpecificationDao = this.persistenceManager.getScenarioSpecificationDao();
			QueryBuilder<ILPScenarioSpecification, Integer> qb = iLPScenarioSpecificationDao.queryBuilder();
			Where<ILPScenarioSpecification, Integer> where = qb.where();
			where.eq("ZDELETED", false);
			return where.query();
		} catch (SQLException e) {
			logger.error("Could not get all ILPScenarioDefinitions",e);
			return new ArrayList<>();
		}
	}

	/*
	 * Manages access to the persistence layer of the courses. CRUD-Operations are provided here.
	 */

	/**
	 * Returns the non-deleted specifications whose definition matches the filters; any UNDEFINED
	 * argument means "no filter on this attribute". Type and play mode are filtered in SQL, while
	 * owner and status are filtered in memory on the fetched list. E-test definitions are always
	 * excluded, so passing SCENARIO_PLAYMODE_ETEST as mode yields an empty list. On SQLException
	 * an empty list is returned, never null.
	 */
	public List<ILPScenarioSpecification> fetchScenarioSpecificationsByOwnerTypeModeStatus(ILPScenarioDefinition.ScenarioOwner owner, ILPScenarioDefinition.ScenarioType type, ILPScenarioDefinition.ScenarioPlayMode mode, ILPScenarioDefinition.ScenarioDefinitionStatus status) {
		try {

			Where<ILPScenarioSpecification, Integer> where = persistenceManager.getScenarioSpecificationDao().queryBuilder().where();

			// exlude Etest-Scenarios always
			Where<ILPScenarioDefinition, Integer> defWhere = persistenceManager.getScenarioDefinitionDao()
					.queryBuilder()
					.where();

			// This condition is always present, so later clauses are joined with and(). A mode of
			// ETEST gives both ZPLAYMODE <> ETEST and ZPLAYMODE = ETEST, which no row can satisfy.
			defWhere.ne("ZPLAYMODE", ILPScenarioDefinition.ScenarioPlayMode.SCENARIO_PLAYMODE_ETEST.getCode());

			if (type != ILPScenarioDefinition.ScenarioType.SCENARIO_TYPE_UNDEFINED ||
					mode != ILPScenarioDefinition.ScenarioPlayMode.SCENARIO_PLAYMODE_UNDEFINED) {
				if (type != ILPScenarioDefinition.ScenarioType.SCENARIO_TYPE_UNDEFINED) {
					defWhere = defWhere.and()
							.eq("ZTYPE", type.getCode());
				}
				if (mode != ILPScenarioDefinition.ScenarioPlayMode.SCENARIO_PLAYMODE_UNDEFINED) {
					defWhere = defWhere.and()
							.eq("ZPLAYMODE", mode.getCode());
				}
			}

			// The definitions are fetched now and their rows are passed as the IN list below; they
			// are not sent as an SQL sub-query.
			List<ILPScenarioDefinition> definitions = defWhere.query();
			// keep scenarios that are not deleted or have deleted = null
			where.eq("ZDELETED", false)
					.or()
					.isNull("ZDELETED")
					.and()
					.in("ZDEFINITION", definitions);

			List<ILPScenarioSpecification> specs = where.query();

			Iterator<ILPScenarioSpecification> itr = specs.iterator();
			while (itr.hasNext()) {
				ILPScenarioSpecification spec = itr.next();

				// This check does not depend on the element, so with both filters UNDEFINED the
				// first pass returns the full list unchanged. An empty list skips the loop and is
				// returned at the end.
				if (status == ILPScenarioDefinition.ScenarioDefinitionStatus.SCENARIO_DEF_STATUS_UNDEFINED && owner == ILPScenarioDefinition.ScenarioOwner.SCENARIO_OWNER_UNDEFINED) {
					return specs;
				} else {
					// The owner check runs first, so a spec with the wrong owner is removed before
					// its definition is looked at.
					if (owner != ILPScenarioDefinition.ScenarioOwner.SCENARIO_OWNER_UNDEFINED) {
						if (spec.getOwnedBy() != owner) {
							// Removing through the iterator edits the returned list in place
							// without a ConcurrentModificationException.
							itr.remove();
							continue;
						}
					}
					ILPScenarioDefinition scd = spec.getScenarioDefinition();
					if (status != ILPScenarioDefinition.ScenarioDefinitionStatus.SCENARIO_DEF_STATUS_UNDEFINED) {
						// A spec without a definition is kept even when a status filter is set.
						if (scd != null && status != scd.getScenarioStatus()) {
							itr.remove();
						}

					}
				}
			}

			return specs;
		} catch (SQLException ex) {
			logger.error("Could not get all ILPScenarioDefinitions", ex);
		}

		//
		// retrieval operation went wrong.
		//
		return new ArrayList<>();
	}

	/**
	 * Gets all the owned specifications that have been extracted from static Definitions (and these are <b>not</b> deleted).
	 *
	 * @return <code>List</code> with <code>ILPScenarioSpecification</code>, never <code>null</code>.
	 */
	public List<ILPScenarioSpecification> fetchAllOwnedSpecificationsWithStaticDefinitionsRelated() {
		try {
			// A PersistenceException from the builder is caught by the Exception handler below, so
			// this method still returns an empty list.
			QueryBuilder<ILPScenarioSpecification, Integer> specificationQueryBuilder = getOwnedSpecificationsWithStaticDefinition();
			List<ILPScenarioSpecification> staticSpecifications = specificationQueryBuilder.query();

			return staticSpecifications;
		} catch (Exception e) {
			logger.error("Could not get all static definitions", e);
		}

		//
		// retrieval operation went wrong.
		//
		return new ArrayList<>();
	}

	/**
	 * Fetches the static definition of the most current specification that has been extracted from a static definition.
	 *
	 * @return <code>ILPScenarioDefinition</code> if there is one, otherwise <code>null</code>.
	 */
	public ILPScenarioDefinition fetchStaticDefinitionFromMostCurrentSpecification() {

		try {
			QueryBuilder<ILPScenarioSpecification, Integer> specificationQueryBuilder = getOwnedSpecificationsWithStaticDefinition();
			// The builder sorts by ZTOUCHDATE descending, so this is the newest static spec. If
			// there is none, the method falls through to return null.
			ILPScenarioSpecification spec = specificationQueryBuilder.queryForFirst();
			if (spec != null) {
				return spec.getScenarioDefinition();
			}
		} catch (Exception e) {
			logger.error("Could not get newest static definition", e);
		}
		return null;
	}

	/**
	 * Gets all scenarios that have no related id.
	 *
	 * @return <code>List</code> with <code>ILPScenario</code> with <code>id=null</code>, <code>null</code> if an error occurred.
	 */
	public List<ILPScenario> fetchAllScenarioWhereIdIsNull(){
		try {
			// Unlike most fetch methods here, an error yields null rather than an empty list, so
			// callers must check for both.
			Where<ILPScenario, Integer> where = persistenceManager.getScenarioDao().queryBuilder().where();
			where.isNull("ZID");
			return where.query();
		} catch (SQLException e) {
			logger.error("Could not fetch scenarios where id is null.", e);
		}
		// something went wrong
		return null;
	}

	/**
	 * Gets all element results that have no related id.
	 *
	 * @return <code>List</code> with <code>ILPScenarioElementResult</code> with <code>id=null</code>, <code>null</code> if an error occurred.
	 */
	public List<ILPScenarioElementResult> fetchAllScenarioResultsWhereIdIsNull(){
		try {
			// Same contract as fetchAllScenarioWhereIdIsNull: null on error, possibly an empty
			// list otherwise.
			Where<ILPScenarioElementResult, Integer> where = persistenceManager.getScenarioElementResultDao().queryBuilder().where();
			where.isNull("ZID");
			return where.query();
		} catch (SQLException e) {
			logger.error("Could not fetch scenarios where id is null.", e);
		}
		// something went wrong
		return null;
	}

	/**
	 * Build a query builder that retrieves all specs that are not deleted and own a ILPScenarioDefinition that is static definition.
	 *
	 * @return <code>QueryBuilder</code> for <code>ILPScenarioSpecification</code> with not deleted and static specifications.
	 * @throws PersistenceException if the builder could not be created. In this case it is not useable.
	 */
	private QueryBuilder<ILPScenarioSpecification, Integer> getOwnedSpecificationsWithStaticDefinition() throws PersistenceException {

		try {
			QueryBuilder<ILPScenarioSpecification, Integer> statments = persistenceManager
					.getScenarioSpecificationDao()
					.queryBuilder();

			// Newest ZTOUCHDATE comes first, so queryForFirst on this builder returns the most
			// recently touched spec.
			statments.orderBy("ZTOUCHDATE", false); // order desc

			// Unlike fetchScenarioSpecificationsByOwnerTypeModeStatus, only ZDELETED = false
			// matches here; rows with ZDELETED NULL are left out.
			statments.where()
					.eq("ZDELETED", false)
					.and()
					.in("ZDEFINITION", getAllStaticDefinitions().query());

			return statments;

		} catch (Exception e) {
			// Any failure, including one from the inner query, is rethrown as
			// PersistenceException, so callers never receive a half-built builder.
			logger.error("Could not create queryBuilder to get all specification with static definitions", e);
			throw new PersistenceException(e);
		}

	}


	/**
	 * Create a query that only selects the OIDs of all the static ILPScenarioDefinitions
	 *
	 * @return QueryBuilder , never null.
	 */
	private QueryBuilder<ILPScenarioDefinition, Integer> getAllStaticDefinitions() throws PersistenceException {
		QueryBuilder<ILPScenarioDefinition, Integer> statments = persistenceManager
				.getScenarioDefinitionDao()
				.queryBuilder();

		// Only the primary key is selected, so the returned definitions have every other field
		// unset. Use them for IN lists only.
		statments.selectColumns("Z_PK");
		try {
			statments.where().eq("ZTYPE", ILPScenarioDefinition.ScenarioType.SCENARIO_TYPE_STATIC.getCode());


			return statments;
		} catch (SQLException e) {
			logger.error("Could not create queryBuilder to get all static scenarioDefinitions", e);
			throw new PersistenceException(e);
		}
	}

	/**
	 * Look for an active ILPScenarioDefinition with the given editing flag.
	 *
	 * @return <code>ILPScenarioDefinition</code> with the given editing flag, <code>null</code> if there is none.
	 */
	public ILPScenarioDefinition fetchScenarioDefByEditingKey(boolean editing) {
		try {
			Where<ILPScenarioDefinition, Integer> where = persistenceManager
					.getScenarioDefinitionDao()
					.queryBuilder()
					.where();

			where.eq("ZEDITING", editing)
					.and()
					.eq("ZACTIVE", true);

			// Only active definitions are considered. More than one row can match the flag, and a
			// single object is picked from the list.
			List<ILPScenarioDefinition> scenarioDefinitions = where.query();

			return firstObjectWithWarning(scenarioDefinitions);

		} catch (Exception ex) {
			// global exception handling
			String msg = "Could not get ILPScenarioDefinition with ZEDITING = " + editing;
			logger.error(msg, ex);
		}

		//
		// something went wrong
		//
		return null;
	}

	/**
	 * Look for a ILPScenarioDefinition with the given pk.
	 *
	 * @return <code>ILPScenarioDefinition</code> with this pk, <code>null</code> if there is none.
	 */
	public ILPScenarioDefinition fetchScenarioDefByPK(int pk) {
		try {

			List<ILPScenarioDefinition> definitions = persistenceManager
					.getScenarioDefinitionDao()
					.queryBuilder()
					.where()
					.eq("Z_PK", pk)
					.query();

			return firstObjectWithWarning(definitions);
		} catch (SQLException sqle) {
			String msg = "Could not get ILPScenarioDefinition with Z_PK = " + pk;
			logger.error(msg, sqle);
		}

		//
		// something went wrong
		//
		return null;
	}

	/**
	 * Look for the ILPScenarioDefinition with the related name.
	 *
	 * @return <code>ILPScenarioDefinition</code> with this Name, <code>null</code> if there is none.
	 */
	public ILPScenarioDefinition fetchScenarioDefByName(String name) {
		try {
			// The lookup goes through the specification's ZNAME rather than the definition table.
			// The definition returned is that of the first non-deleted spec, and it is null if
			// that spec has none.
			Where<ILPScenarioSpecification, Integer> where = persistenceManager
					.getScenarioSpecificationDao()
					.queryBuilder()
					.where();
			where.eq("ZNAME", name)
					.and()
					.eq("ZDELETED", false);
			List<ILPScenarioSpecification> list = where.query();
			if (list != null) {
				// Several specs may share a name; the first one in query order wins.
				if (list.size() > 0)
					return list.get(0).getScenarioDefinition();
			}
		} catch (SQLException sqle) {
			String msg = "Could not get ILPScenarioDefinition with ZNAME = " + name;
			logger.error(msg, sqle);
		}
		return null;
	}


	/**
	 * Look for a ILPScenario  with the given pk.
	 *
	 * @return <code>ILPScenario</code> with this pk, <code>null</code> if there is none.
	 */
	public ILPScenario fetchScenarioByPK(int pk) {
		try {

			List<ILPScenario> scenarios = persistenceManager.getScenarioDao()
					.queryBuilder()
					.where()
					.eq("Z_PK", pk)
					.query();

			return firstObjectWithWarning(scenarios);
		} catch (SQLException sqle) {
			String msg = "Could not get ILPScenario with Z_PK = " + pk;
			logger.error(msg, sqle);

		}
		//
		// something went wrong
		//
		return null;
	}

	/**
	 * Look for a ILPScenarioElement  with the given pk.
	 *
	 * @return <code>ILPScenarioElement</code> with this pk, <code>null</code> if there is none.
	 */
	public ILPScenarioElement fetchScenarioElementByPK(int pk) {
		try {

			List<ILPScenarioElement> scenarioElements = persistenceManager.getScenarioElementDao()
					.queryBuilder()
					.where()
					.eq("Z_PK", pk)
					.query();
			return firstObjectWithWarning(scenarioElements);
		} catch (SQLException sqle) {
			String msg = "Could not get ILPScenarioElement with Z_PK = " + pk;
			logger.error(msg, sqle);

		}
		//
		// something went wrong
		//
		return null;
	}

	/**
	 * Look for a ILPScenarioElement with the highest order in the definition.
	 *
	 * @return <code>ILPScenarioElement</code> with the highest order, <code>null</code> if there is none.
	 */
	public ILPScenarioElement fetchLastAddedScenarioElement(ILPScenarioDefinition scenarioDef) {
		try {
			QueryBuilder<ILPScenarioElement, Integer> builder = persistenceManager.getScenarioElementDao()
					.queryBuilder();
			// Highest ZORDER first, so queryForFirst gives the element with the largest order.
			// Deleted elements are skipped even when their order is higher.
			builder.orderBy("ZORDER", false); // order desc
			Where<ILPScenarioElement, Integer> where = builder
					.where()
					.eq("ZSCENARIODEFINITION", scenarioDef.getPk())
					.and()
					.eq("ZDELETED", false);

			return where.queryForFirst();
		} catch (SQLException sqle) {
			String msg = "Could not fetch last added scenarioElement of scenarioDefinition: " + scenarioDef;
			logger.error(msg, sqle);
		}
		// something went wrong
		return null;
	}

	/**
	 * Get all ILPScenarios with related pk of ILPScenarioDefinition. Tries to get all even if both are set to deleted.
	 *
	 * @return <code>List</code> with ILPScenario, may be empty, <code>null</code> if an error occurred.
	 */
	public List<ILPScenario> fetchAllScenariosFromDefinition(ILPScenarioDefinition scenarioDef) {
		try {
			// No ZDELETED filter is applied, so scenarios are returned whatever their own or their
			// definition's deleted state.
			List<ILPScenario> scenarios = persistenceManager.getScenarioDao()
					.queryBuilder()
					.where()
					.eq("ZSCENARIODEFINITION", scenarioDef.getPk())
					.query();
			return scenarios;
		} catch (Exception e) {
			String msg = "Could not get Scenario from definition: " + scenarioDef;
			logger.error(msg, e);
		}
		return null;
	}

	/**
	 * Get all active and not autocreate ILPScenarioSpecification.
	 *
	 * @return <code>List</code> with ILPScenarioSpecification, may be empty, <code>null</code> if an error occurred.
	 */
	public List<ILPScenarioSpecification> fetchAllActiveScenarioSpecifications() {
		try {
			// Rows with ZACTIVE or ZAUTOCREATE stored as NULL do not match either equality and are
			// left out.
			List<ILPScenarioSpecification> scenarios = persistenceManager.getScenarioSpecificationDao()
					.queryBuilder()
					.where()
					.eq("ZACTIVE", true)
					.and()
					.eq("ZAUTOCREATE", false)
					.query();

			return scenarios;
		} catch (SQLException sqle) {
			String msg = "Could not get all active, not auto created ILPScenarioSpecifications";
			logger.error(msg, sqle);

			// something went wrong
			return null;
		}
	}

	/**
	 * Find the highest order and increment it by 1. The next free integer for order is this value then.
	 *
	 * @return Integer of next free order, <code>null</code> if the query failed.
	 */
	public Integer fetchNextFreeOrderIntegerForScenarioElement(ILPScenarioDefinition scenarioDef) {
		// MAX(ZORDER) over all elements of the definition, deleted ones included, so a deleted
		// element's order is never handed out again. Example: orders 1, 2 and 5 give 5 + 1 = 6.
		String sql = String.format(Locale.ENGLISH, "SELECT MAX(%s) FROM %s WHERE %s = %s",
				"ZORDER",
				"ZILPSCENARIOELEMENT",
				"ZSCENARIODEFINITION",
				scenarioDef.getPk());

		try {
			// queryRawValue returns a long. Adding 1L before the cast keeps the sum in long, and
			// the (int) cast then truncates it.
			return (int) (persistenceManager.getScenarioElementDao().queryRawValue(sql) + 1L);
		} catch (SQLException sqle) {
			String msg = "Could not fetch order from ILPScenarioElement with FK_ScenarioDef: " + scenarioDef;
			logger.error(msg, sqle);
			return null;
		}
	}


	/**
	 * Method for getting the Courses that are related to the modelObject. Since there can be many courses for one
	 * definition a <code>List</code> is returned.
	 *
	 * @return the fetched <code>List</code> of courses. This may be <code>null</code> or empty, if there is no related course.
	 */
	public List<ILPCourseDef> fetchReferencedCoursesOfScenarioDefinition(ILPScenarioDefinition scenarioDef) throws PersistenceException {
		try {
			// Unlike the fetch methods above, a failure here is rethrown as PersistenceException
			// rather than turned into null.
			return persistenceManager.lookupCoursesForScenarioDef(scenarioDef);

		} catch (SQLException ex) {
			String msg = ExceptionFormatter.formatMultiLine("Could not get referenced courses of scenario definition: " + scenarioDef, ex);
			logger.error(msg, ex);
			throw new PersistenceException(msg, ex);
		}
	}

	/** ----------------- **/
	/** ScenariosResults **/
	/** ------------------------------------------------------------------------------------------------------------- **/

	/**
	 * Query for <code>Scenario</code> and then search for the current <code>ScenarioElementResult</code> of it.
	 *
	 * @param scenario <code>ILPScenario</code> to look in.
	 * @return current <code>ILPScenarioElementResult</code> of the scenario or <code>null</code> if there is none/something went wrong.
	 */
	public ILPScenarioElementResult fetchCurrentElementResultFromScenario(ILPScenario scenario) {
		try {
			List<ILPScenarioElementResult> results = persistenceManager.getScenarioElementResultDao()
					.queryBuilder()
					.where()
					.eq("ZSCENARIO", scenario.getPk())
					.and()
					.eq("ZCURRENT", true)
					.query();

			// only take first and warn if multiple are found
			ILPScenarioElementResult result = firstObjectWithWarning(results);
			return result;
		} catch (SQLException sqle) {
			logger.error("Could not get current scenarioElementResult from scenario: " + scenario, sqle);
		}
		return null;
	}

	/**
	 * Query for preceding <code>ScenarioElementResult</code> in <code>Scenario</code>.
	 *
	 * @param scenario       <code>ILPScenario</code> to look in.
	 * @param referenceOrder order of the element that the preceding element is needed of.
	 * @return preceding <code>ILPScenarioElementResult</code> of the scenario or <code>null</code> if there is none/something went wrong.
	 */
	public ILPScenarioElementResult fetchPrecedingElementResultFromScenario(ILPScenario scenario, int referenceOrder) {
		try {
			List<ILPScenarioElementResult> results = persistenceManager.getScenarioElementResultDao()
					.queryBuilder()
					.orderBy("ZORDER", false)
					.where()
					.eq("ZSCENARIO", scenario.getPk())
					.and()
					.lt("ZORDER", referenceOrder)
					.query();

			// only take first (greatest order)
			ILPScenarioElementResult result = firstObject(results);

			return result;
		} catch (SQLException sqle) {
			logger.error("Could not get preceding scenarioElementResult from scenario: " + scenario + ". referenceOrder: " + referenceOrder, sqle);
		}
		return null;
	}

	/**
	 * Query for following <code>ScenarioElementResult</code> in <code>Scenario</code>.
	 *
	 * @param scenario       <code>ILPScenario</code> to look in.
	 * @param referenceOrder order of the element that the following element is needed of.
	 * @return following <code>ILPScenarioElementResult</code> of the scenario or <code>null</code> if there is none/something went wrong.
	 */
	public ILPScenarioElementResult fetchFollowingElementResultFromScenario(ILPScenario scenario, int referenceOrder) {
		try {
			List<ILPScenarioElementResult> results = persistenceManager.getScenarioElementResultDao()
					.queryBuilder()
					.orderBy("ZORDER", true)
					.where()
					.eq("ZSCENARIO", scenario.getPk())
					.and()
					.gt("ZORDER", referenceOrder)
					.query();

			// only take the smallest order
			ILPScenarioElementResult result = firstObject(results);

			return result;
		} catch (SQLException sqle) {
			logger.error("Could not get following scenarioElementResult from scenario: " + scenario + ". referenceOrder: " + referenceOrder, sqle);
		}

		//
		// an error occured
		//
		return null;
	}

	/**
	 * Query for the <code>ScenarioElementResult</code> in <code>Scenario</code> at the element with the given order
	 *
	 * @param scenario <code>ILPScenario</code> to look in.
	 * @param order    order of the element result.
	 * @return <code>ILPScenarioElementResult</code> with this order or <code>null</code> if there is none/something went wrong.
	 */
	public ILPScenarioElementResult fetchElementResultFromScenarioByOrder(ILPScenario scenario, int order) {
		try {
			List<ILPScenarioElementResult> results = persistenceManager.getScenarioElementResultDao()
					.queryBuilder()
					.where()
					.eq("ZSCENARIO", scenario.getPk())
					.and()
					.eq("ZORDER", order)
					.query();

			// only take first and warn if multiple are found
			ILPScenarioElementResult result = firstObjectWithWarning(results);

			return result;
		} catch (SQLException sqle) {
			logger.error("Could not get current scenarioElementResult from scenario: " + scenario, sqle);
		}

		//
		// something went wrong
		//
		return null;
	}

	/**
	 * Query for preceding incorrect <code>ScenarioElementResult</code> in <code>Scenario</code>.
	 *
	 * @param scenario       <code>ILPScenario</code> to look in.
	 * @param referenceOrder order of the element that the preceding element is needed of.
	 * @return preceding incorrect <code>ILPScenarioElementResult</code> of the scenario or <code>null</code> if there is none/something went wrong.
	 */
	public ILPScenarioElementResult fetchPrecedingIncorrectElementResultFromScenario(ILPScenario scenario, int referenceOrder) {
		try {
			// If the scenario has no definition, the sub-query covers elements with exercises
			// across all definitions.
			QueryBuilder<ILPScenarioElement, Integer> relatedScenarioElements = getScenarioElementsWithRelatedExercises(scenario.getScenarioDefinition());

			List<ILPScenarioElementResult> results = persistenceManager.getScenarioElementResultDao()
					.queryBuilder()
					.orderBy("ZORDER", false)
					.where()
					.eq("ZSCENARIO", scenario.getPk())
					.and()
					.ne("ZRATING", 1.0)
					.and()
					.isNotNull("ZRATING")
					.and()
					.lt("ZORDER", referenceOrder)
					.and()
					.in("ZSCENARIOELEMENT", relatedScenarioElements.query()) // sub-query for getting all element with related exercises
					.query();

			// only take first (greatest order)
			ILPScenarioElementResult result = firstObject(results);
			return result;
		} catch (Exception e) {
			logger.error("Could not get preceding incorrect scenarioElementResult from scenario: " + scenario + ". referenceOrder: " + referenceOrder, e);
		}

		//
		// an error occured
		//
		return null;
	}

	/**
	 * Query for following incorrect <code>ScenarioElementResult</code> in <code>Scenario</code>.
	 *
	 * @param scenario       <code>ILPScenario</code> to look in.
	 * @param referenceOrder order of the element that the following element is needed of.
	 * @return following incorrect <code>ILPScenarioElementResult</code> of the scenario or <code>null</code> if there is none/something went wrong.
	 */
	public ILPScenarioElementResult fetchFollowingIncorrectElementResultFromScenario(ILPScenario scenario, int referenceOrder) {
		try {
			QueryBuilder<ILPScenarioElement, Integer> relatedScenarioElements = getScenarioElementsWithRelatedExercises(scenario.getScenarioDefinition());

			List<ILPScenarioElementResult> results = persistenceManager.getScenarioElementResultDao()
					.queryBuilder()
					.orderBy("ZORDER", true)
					.where()
					.eq("ZSCENARIO", scenario.getPk())
					.and()
					.ne("ZRATING", 1.0)
					.and()
					.isNotNull("ZRATING")
					.and()
					.gt("ZORDER", referenceOrder)
					.and()
					.in("ZSCENARIOELEMENT", relatedScenarioElements.query()) // sub-query for getting all element with related exercises
					.query();

			// only take the smallest order number
			ILPScenarioElementResult result = firstObject(results);
			return result;
		} catch (Exception e) {
			logger.error("Could not get following incorrect scenarioElementResult from scenario: " + scenario + ". referenceOrder: " + referenceOrder, e);
		}

		//
		// an error occured
		//
		return null;
	}


	/**
	 * Fetches the latest <code>ILPScenario</code> (ordered by creation date) which matches the given <code>ILPScenarioDefinition</code>
	 *
	 * @param pk Of the <code>ILPScenarioDefinition</code>
	 * @return Found <code>ILPScenario</code> or <code>null</code>
	 */
	public ILPScenario fetchLatestScenarioOfDefinitionByPk(int pk) {
		try {
			List<ILPScenario> scenarios = persistenceManager.getScenarioDao()
					.queryBuilder()
					.orderBy("ZCREATIONDATE", false)
					.where()
					.eq("ZSCENARIODEFINITION", pk)
					.query();
			return firstObject(scenarios);
		} catch (SQLException sqle) {
			logger.error("Could not fetch latest Scenario of scenario definition with pk: " + pk, sqle);
		}
		// something went wrong
		return null;
	}


	/**
	 * Fetch the latest Scenario Specifications no matter if static or dynamic.
	 *
	 * @param amount of results to return
	 * @return List of Specifications with link to Definition, never <code>null</code>.
	 */
	public List<ILPScenarioSpecification> fetchLatestScenarioSpecifications(long amount) {
		try {
			QueryBuilder<ILPScenarioSpecification, Integer> qb = persistenceManager.getScenarioSpecificationDao().queryBuilder();
			// The limit applies after ordering, so this returns the amount most recently touched
			// specs. Deleted specs and specs without a definition are excluded in SQL, before the
			// limit counts.
			qb.orderBy("ZTOUCHDATE", false)
					.limit(amount);

			Where<ILPScenarioSpecification, Integer> where = qb.where();
			where.eq("ZDELETED", false)
					.and().isNotNull("ZDEFINITION");

			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch latest scenario definitions with limit: " + amount, e);
		}

		// something went wrong.
		return new ArrayList<>();
	}

	/**
	 * Query for all incorrect <code>ScenarioElementResult</code> in <code>Scenario</code>.
	 *
	 * @param scenario <code>ILPScenario</code> to look in.
	 * @return <code>List</code> of <code>ScenarioElementResult</code> with incorrect results, never <code>null</code>.
	 */
	public List<ILPScenarioElementResult> fetchAllIncorrectElementResultsFromScenario(ILPScenario scenario) {
		try {
			QueryBuilder<ILPScenarioElement, Integer> relatedScenarioElements = getScenarioElementsWithRelatedExercises(scenario.getScenarioDefinition());

			List<ILPScenarioElementResult> results = persistenceManager.getScenarioElementResultDao()
					.queryBuilder()
					.where()
					.eq("ZSCENARIO", scenario.getPk())
					.and()
					.ne("ZRATING", 1.0)
					.and()
					.isNotNull("ZRATING")
					.and()
					.eq("ZPROCESSED", true)
					.and()
					.in("ZSCENARIOELEMENT", relatedScenarioElements.query()) // sub-query for getting all element with related exercises
					.query();

			return results;
		} catch (Exception e) {
			logger.error("Could not get all incorrect exercise element results from scenario: " + scenario, e);
		}

		//
		// an error occurred
		//
		return new ArrayList<>();
	}

	/**
	 * Query for number of all correct <code>ScenarioElementResult</code> in <code>Scenario</code>. Errors will be logged.
	 *
	 * @param scenario <code>ILPScenario</code> to look in
	 * @return number of correct results, 0 if none found or an error occurred.
	 */
	public long getNumberOfCorrectElementResultsFromScenario(ILPScenario scenario) {
		try {

			Where<ILPScenarioElementResult, Integer> correctResultsBuilder = getCorrectElementResultsQueryBuilder(scenario);
			// countOf on the Where issues a COUNT query with the same clauses, so the count and
			// the list from fetchAllCorrectElementResultsFromScenario always agree.
			long number = correctResultsBuilder
					.countOf();
			return number;
		} catch (Exception e) {
			logger.error("Could not get number of correct exercise element results from scenario: " + scenario, e);
		}

		//
		// an error occurred
		//
		return 0;
	}

	/**
	 * Query for all correct <code>ScenarioElementResult</code> in <code>Scenario</code>.
	 *
	 * @param scenario <code>ILPScenario</code> to look in
	 * @return all correct <code>ScenarioElementResult</code>, never <code>null</code>
	 */
	public List<ILPScenarioElementResult> fetchAllCorrectElementResultsFromScenario(ILPScenario scenario) {
		try {

			Where<ILPScenarioElementResult, Integer> correctResultsBuilder = getCorrectElementResultsQueryBuilder(scenario);
			List<ILPScenarioElementResult> results = correctResultsBuilder
					.query();
			return results;
		} catch (Exception e) {
			logger.error("Could not get all correct exercise element results from scenario: " + scenario, e);
		}

		//
		// an error occurred
		//
		return new ArrayList<>();
	}

	/**
	 * Get the <code>Where</code> used to fetch all correct element results. Use
	 * it to get the <code>long</code> or the <code>List</code> of the result.
	 *
	 * @param scenario <code>ILPScenario</code> to look in
	 * @return <code>Where</code> which can be used to get the results or number of results.
	 * @throws PersistenceException if the query could not be built or an error occurred
	 */
	public Where<ILPScenarioElementResult, Integer> getCorrectElementResultsQueryBuilder(ILPScenario scenario) throws PersistenceException {

		try {
			QueryBuilder<ILPScenarioElement, Integer> relatedScenarioElements = getScenarioElementsWithRelatedExercises(scenario.getScenarioDefinition());

			// correct results are processed and have a rating of 1.0 or no rating at all
			Where<ILPScenarioElementResult, Integer> correctResultsBuilder = persistenceManager.getScenarioElementResultDao()
					.queryBuilder()
					.where();
			// ORMLite's and(...) combines the clauses just pushed by the nested calls. The
			// arguments must stay in evaluation order and inside this call, or they would become
			// separate top-level clauses.
			correctResultsBuilder.and(
					correctResultsBuilder.eq("ZSCENARIO", scenario.getPk()),
					correctResultsBuilder.in("ZSCENARIOELEMENT", relatedScenarioElements.query()), // sub-query for getting all element with related exercises
					correctResultsBuilder.or(
							correctResultsBuilder.eq("ZRATING", 1.0),
							correctResultsBuilder.isNull("ZRATING")
					),
					correctResultsBuilder.eq("ZPROCESSED", true)
			);
			// Running the query here means a query that fails surfaces as PersistenceException
			// from this method. The returned Where is queried again by the caller.
			correctResultsBuilder.query();

			return correctResultsBuilder;
		} catch (Exception e) {
			logger.error("Could not get all correct exercise element results from scenario: " + scenario, e);
			throw new PersistenceException(e);
		}
	}

	/**
	 * Query for all unanswered <code>ScenarioElementResult</code> in <code>Scenario</code>.
	 *
	 * @param scenario <code>ILPScenario</code> to look in.
	 * @return <code>List</code> of <code>ScenarioElementResult</code> with unanswered results, never <code>null</code>.
	 */
	public List<ILPScenarioElementResult> fetchAllUnansweredElementResultsFromScenario(ILPScenario scenario) {
		try {
			QueryBuilder<ILPScenarioElement, Integer> relatedScenarioElements = getScenarioElementsWithRelatedExercises(scenario.getScenarioDefinition());

			List<ILPScenarioElementResult> results = persistenceManager.getScenarioElementResultDao()
					.queryBuilder()
					.where()
					.eq("ZSCENARIO", scenario.getPk())
					.and()
					.eq("ZPROCESSED", false)
					.and()
					.in("ZSCENARIOELEMENT", relatedScenarioElements.query()) // sub-query for getting all element with related exercises
					.query();

			return results;
		} catch (Exception e) {
			logger.error("Could not get all unanswered exercise element results from scenario: " + scenario, e);
		}

		//
		// an error occurred
		//
		return new ArrayList<>();
	}

	/**
	 * Query for number of all <code>ScenarioElementResult</code> in <code>Scenario</code> with related exercises.
	 *
	 * @param scenario <code>ILPScenario</code> to look in.
	 * @return number of results with related exercise.
	 */
	public long getNumberOfElementResultsFromScenarioWithRelatedExercises(ILPScenario scenario) {
		try {
			QueryBuilder<ILPScenarioElement, Integer> relatedScenarioElements = getScenarioElementsWithRelatedExercises(scenario.getScenarioDefinition());

			// Counts every result that has an exercise element, whatever its processed state or
			// rating. It is the total the correct, incorrect and unanswered counts are measured
			// against.
			long number = persistenceManager.getScenarioElementResultDao()
					.queryBuilder()
					.where()
					.eq("ZSCENARIO", scenario.getPk())
					.and()
					.in("ZSCENARIOELEMENT", relatedScenarioElements.query()) // sub-query for getting all element with related exercises
					.countOf();

			return number;
		} catch (Exception e) {
			logger.error("Could not get all exercise element results from scenario: " + scenario, e);
		}

		//
		// an error occurred
		//
		return 0;
	}

	/**
	 * Query for all <code>ScenarioElementResult</code> in <code>Scenario</code>.
	 *
	 * @param scenario <code>ILPScenario</code> to look in.
	 * @return List of results of the scenario, never <code>null</code>
	 */
	public List<ILPScenarioElementResult> fetchAllElementResultsFromScenario(ILPScenario scenario) {
		try {
			// Includes results for elements without an exercise, unlike the exercise-filtered
			// queries above.
			List<ILPScenarioElementResult> results = persistenceManager.getScenarioElementResultDao()
					.queryBuilder()
					.where()
					.eq("ZSCENARIO", scenario.getPk())
					.query();

			return results;
		} catch (Exception e) {
			logger.error("Could not get all exercise element results from scenario: " + scenario, e);
		}

		//
		// an error occurred
		//
		return new ArrayList<>();
	}

	/**
	 * Query related <code>ScenarioElementResult</code> by pk.
	 *
	 * @param pk
	 * @return fetched <code>ScenarioElementResult</code>, <code>null</code> if none was found or an error occurred.
	 */
	public ILPScenarioElementResult fetchScenarioElementResultByPk(int pk) {
		try {
			List<ILPScenarioElementResult> results = persistenceManager.getScenarioElementResultDao()
					.queryBuilder()
					.where()
					.eq("Z_PK", pk)
					.query();
			return firstObjectWithWarning(results);
		} catch (Exception e) {
			logger.error("Could not get element result by pk: " + pk, e);
		}
		// something went wrong
		return null;
	}

	/**
	 * Query related <code>ScenarioElementResult</code> by id.
	 *
	 * @param id
	 * @return fetched <code>ScenarioElementResult</code>, <code>null</code> if none was found or an error occurred.
	 */
	public ILPScenarioElementResult fetchScenarioElementResultById(String id) {
		try {
			// ZID is the string identifier, separate from the integer Z_PK used by
			// fetchScenarioElementResultByPk.
			List<ILPScenarioElementResult> results = persistenceManager.getScenarioElementResultDao()
					.queryBuilder()
					.where()
					.eq("ZID", id)
					.query();

			return firstObjectWithWarning(results);
		} catch (Exception e) {
			logger.error("Could not get element result by id: " + id, e);
		}
		// something went wrong
		return null;
	}

	/**
	 * The <code>QueryBuilder</code> for a <code>QueryBuilder&lt;ILPScenarioElement&gt;</code> which contains all elements from the
	 * definition that hold a related exercise. The parameter <code>def</code> may be null, then all elements over all definition are looked through.
	 *
	 * @param def
	 * @return <code>QueryBuilder</code> selecting the pks of the ILPScenarioElements with related Exercises, never <code>null</code>.
	 * @throws PersistenceException if there was an error during query creation
	 */
	private QueryBuilder<ILPScenarioElement, Integer> getScenarioElementsWithRelatedExercises(ILPScenarioDefinition def) throws PersistenceException {
		QueryBuilder<ILPScenarioElement, Integer> scenarioElementQueryBuilder = persistenceManager.getScenarioElementDao().queryBuilder();
		// only select OID
		scenarioElementQueryBuilder.selectColumns("Z_PK");

		try {
			// Elements without an exercise are never selected. Only Z_PK is filled in, so the rows
			// serve only as IN lists.
			Where<ILPScenarioElement, Integer> where = scenarioElementQueryBuilder.where().isNotNull("ZEXERCISE");
			// A null def leaves the definition unrestricted, matching elements of every
			// definition.
			if (def != null) {
				where.and().eq("ZSCENARIODEFINITION", def.getPk());
			}
			return scenarioElementQueryBuilder;
		} catch (SQLException sqle) {
			String msg = "Could not create queryBuilder to get all scenario elements from defintion with related exercise. def: " + def;
			logger.error(msg, sqle);
			throw new PersistenceException(sqle);
		}
	}

	/**
	 * Deletes all <code>ILPScenarioElements</code> of the Definition in table.
	 *
	 * @param definition to get elements from table
	 */
	public void deleteElementsFromScenarioDefinition(ILPScenarioDefinition definition) throws SQLException {
		try {
			// This is a physical delete of every element of the definition, including those
			// already flagged ZDELETED. It is not a soft delete.
			DeleteBuilder<ILPScenarioElement, Integer> deleteBuilder = persistenceManager.getScenarioElementDao().deleteBuilder();
			deleteBuilder.where().eq("ZSCENARIODEFINITION", definition.getPk()).prepare();
			deleteBuilder.delete();
		} catch (Exception e) {
			String msg = "Could not delete ScenarioElements from Definition: " + definition;
			logger.error(msg, e);
		}
	}

	public void deleteElementResultsFromScenarios(List<ILPScenario> scenarios) {
		try {
			// The try wraps the whole loop, so one failing delete also skips every scenario after
			// it. Null entries are skipped.
			for (ILPScenario scenario : scenarios) {
				if(scenario == null) continue;
				// A fresh DeleteBuilder for each scenario, so each delete has only its own
				// ZSCENARIO condition.
				DeleteBuilder<ILPScenarioElementResult, Integer> elementResultIntegerDeleteBuilder = persistenceManager.getScenarioElementResultDao().deleteBuilder();
				elementResultIntegerDeleteBuilder.where().eq("ZSCENARIO", scenario.getPk()).prepare();
				elementResultIntegerDeleteBuilder.delete();
			}
		} catch (Exception e) {
			logger.error("Could not delete scenarios with elementResults. scenarios: " + ArrayUtils.toString(scenarios), e);
		}
	}

	public List<ILPExercise> getExercisesForScenarioFilter(ILPIssueDef issueDef, List<ILPClassification> deepestClassifications, ILPScenarioExerciseSearchManager.ExerciseFilterProcessed exerciseFilterType, ILPScenarioExerciseSearchManager.ExerciseFilterRating exerciseFilterRating, List<Integer> filterDifficulties) throws SQLException {
		return prepareExercisesForScenarioFilter(issueDef, deepestClassifications, exerciseFilterType, exerciseFilterRating, filterDifficulties).query();
	}

	/**
	 * Returns 0 when the query fails, which looks the same as no matches.
	 */
	public long getExercisesForScenarioFilterCountOf(ILPIssueDef issueDef, List<ILPClassification> deepestClassifications, ILPScenarioExerciseSearchManager.ExerciseFilterProcessed exerciseFilterType, ILPScenarioExerciseSearchManager.ExerciseFilterRating exerciseFilterRating, List<Integer> filterDifficulties) {
		try {
			return prepareExercisesForScenarioFilter(issueDef, deepestClassifications, exerciseFilterType, exerciseFilterRating, filterDifficulties).countOf();
		} catch (SQLException e) {
			logger.error("Could not get countOf for scenario exercises filer", e);

		}
		return 0;
	}

	/**
	 * Builds the one Where that both the list query and the count use, so the two always apply the
	 * same filters. Each optional block ends with and() so the next clause is joined to it. The
	 * difficulty clause has no trailing and() and closes the chain, so it must stay last and must
	 * always be added.
	 */
	private Where<ILPExercise, Integer> prepareExercisesForScenarioFilter(ILPIssueDef issueDef, List<ILPClassification> deepestClassifications, ILPScenarioExerciseSearchManager.ExerciseFilterProcessed exerciseFilterType, ILPScenarioExerciseSearchManager.ExerciseFilterRating exerciseFilterRating, List<Integer> filterDifficulties) throws SQLException {
		QueryBuilder<ILPExercise, Integer> builder = persistenceManager.getExerciseDao().queryBuilder();
		Where<ILPExercise, Integer> where = builder.where();

		if (issueDef != null) {
			where.eq("ZISSUE", issueDef.getPk()).and();
		}

		// Classifications are turned into exercise primary keys in Java, then matched with IN on
		// Z_PK. A null or empty list adds no classification restriction at all.
		if (deepestClassifications != null && !deepestClassifications.isEmpty()) {
			Set<Integer> classificationPks = getExercisePksWithClassifications(deepestClassifications);
			where.in("Z_PK", classificationPks).and();
		}

		// Unsolved counts a NULL ZPROCESSED as unsolved. A null filter type, or any other value,
		// adds no processed clause.
		if (exerciseFilterType
				== ILPScenarioExerciseSearchManager.ExerciseFilterProcessed.EXERCISE_FILTER_PROCESSED_SOLVED) {
			where.eq("ZPROCESSED", true).and();
		} else if (exerciseFilterType
				== ILPScenarioExerciseSearchManager.ExerciseFilterProcessed.EXERCISE_FILTER_PROCESSED_UNSOLVED) {
			where.or(
					where.isNull("ZPROCESSED"),
					where.eq("ZPROCESSED", false)
			).and();
		}

		// Correct means a rating of exactly 1.0. Wrong means rated but not 1.0; the explicit
		// isNotNull keeps it clear that unrated exercises never count as wrong.
		if (exerciseFilterRating
				== ILPScenarioExerciseSearchManager.ExerciseFilterRating.EXERCISE_FILTER_RATING_CORRECT) {
			where.eq("ZRATING", 1.0).and();
		} else if (exerciseFilterRating
				== ILPScenarioExerciseSearchManager.ExerciseFilterRating.EXERCISE_FILTER_RATING_WRONG) {
			where.ne("ZRATING", 1.0).and().isNotNull("ZRATING").and();
		}

		// filterDifficulties must not be null. If it contains the ALL code, any exercise with a
		// non-null difficulty matches and the other codes are ignored. Otherwise only the listed
		// difficulty codes match.
		if (filterDifficulties.contains(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_ALL.getCode())) {
			where.isNotNull("ZDIFFICULTY");
		} else {
			where.in("ZDIFFICULTY", filterDifficulties);
		}
		return where;
	}

	private Set<Integer> getExercisePksWithClassifications(List<ILPClassification> deepestClassifications) throws SQLException {
		// A set, so an exercise linked to several of the given classifications is listed only once
		// in the IN clause.
		Set<Integer> result = new HashSet<>();
		for (ILPClassification classification : deepestClassifications) {
			result.addAll(getExercisePksWithClassification(classification));
		}
		return result;
	}

	private List<Integer> getExercisePksWithClassification(ILPClassification classification) throws SQLException {
		List<Integer> result = new ArrayList<>();
		for (ILPExercise exercise : classification.getRelatedExercises(null, null, null)) {
			result.add(exercise.getPk());
		}
		return result;
	}

	public List<ILPIssueDef> fetchAllInstalledIssuesFromCoursesLoaded() {
		try {
			// Only issues of courses loaded and shown in the sidebar, ordered by course. Of those,
			// only issues whose e-product is fully loaded are kept. An issue whose product chain
			// throws is skipped with a warning and does not stop the loop. Returns an empty list
			// if the query fails.
			List<ILPIssueDef> allIssuesQuuery = persistenceManager.getIssueDefDao().queryBuilder().orderBy("ZCOURSE", true).where().in("ZCOURSE", fetchAllCoursesLoadedAndShownInSidebar()).query();
			List<ILPIssueDef> allIssues = new ArrayList<>();
			for (ILPIssueDef issueDef : allIssuesQuuery) {
				try {
					ILPBookTypes.ContentState contentState = issueDef.getIssueProduct().getEProduct().getContentStateEnum();
					if (contentState == ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED) {
						allIssues.add(issueDef);
					}
				} catch (Exception e) {
					logger.warn("Could check contentState of issue: " + issueDef);
				}
			}
			return allIssues;
		} catch (SQLException e) {
			logger.error("Could not get all installed issue from installed courses", e);
		}
		return new ArrayList<>();
	}

	public void deleteScenarioDefCourseDefRealation(ILPScenarioDefinition scenarioDefinition) {
		try {
			DeleteBuilder<ILPScenarioDefinition_CourseDef, Integer> builder = persistenceManager.getScenarioDefCourseDao().deleteBuilder();
			// Removes every join row that links this definition to courses. A failure is only
			// logged and does not reach the caller.
			builder.where().eq("Z_SCENARIODEFINITIONS", scenarioDefinition.getPk());
			builder.delete();
		} catch (SQLException e) {
			logger.error("Could not delete all relations from courseDef to scenarioDef: " + scenarioDefinition);
		}
	}

	public List<ILPScenarioSpecification> fetchAllModifiedScenarioSpecifications() {
		try {
			Where<ILPScenarioSpecification, Integer> where = persistenceManager.getScenarioSpecificationDao().queryBuilder().where();
			where.gt("ZTOUCHDATE", new ColumnArg("ZLASTSYNC")).or().isNull("ZLASTSYNC");
			List<ILPScenarioSpecification> result = where.query();
			return result;
		} catch (SQLException e) {
			logger.error("Could not fetch all modified scenarioSpecification: ", e);
		}
		return null;
	}

	public ILPScenarioSpecification fetchScenarioSpecificationById(String id) {
		Where<ILPScenarioSpecification, Integer> where = persistenceManager.getScenarioSpecificationDao().queryBuilder().where();
		try {
			where.eq("ZID", id);
			return firstObjectWithWarning(where.query());
		} catch (SQLException e) {
			logger.error("Could not fetch ScenarioSpecification by id: " + id, e);
		}
		return null;
	}

	/**
	 * Gives every element with a NULL ZID a random UUID, one update per row. Unlike the fetch
	 * methods, SQLException reaches the caller. Rows updated before a failure stay updated.
	 */
	public void fixAllScenarioElementsWithEmptyId() throws SQLException {
		Where<ILPScenarioElement, Integer> where = persistenceManager.getScenarioElementDao().queryBuilder().where();
		where.isNull("ZID");
		for (ILPScenarioElement scenarioElement : where.query()) {
			scenarioElement.setId(UUID.randomUUID().toString());
			persistenceManager.getScenarioElementDao().update(scenarioElement);
		}
	}

	public ILPScenarioElement fetchScenarioElementById(String id) {
		try {
			Where<ILPScenarioElement, Integer> where = persistenceManager.getScenarioElementDao().queryBuilder().where();
			where.eq("ZID", id);
			return firstObjectWithWarning(where.query());
		} catch (SQLException e) {
			logger.error("Could not fetch scenarioElement by id: " + id);
		}
		return null;
	}

	public ILPScenarioSpecification fetchScenarioSpecificationByDefinition(ILPScenarioDefinition scenarioDefinition) {
		try {
			Where<ILPScenarioSpecification, Integer> where = persistenceManager.getScenarioSpecificationDao().queryBuilder().where();
			where.eq("ZDEFINITION", scenarioDefinition.getPk());
			return firstObjectWithWarning(where.query());
		} catch (SQLException e) {
			logger.error("Could not fetch scenarioSpecificatio by scenarioDefinition: " + scenarioDefinition, e);
		}
		return null;
	}

	/**
	 * Elements come back in ascending ZORDER. Returns null, not an empty list, when the query
	 * fails.
	 */
	public List<ILPScenarioElement> fetchNotDeletedScenarioElementsOfScenarioDefiniton(ILPScenarioDefinition scenarioDefinition) {
		try {
			Where<ILPScenarioElement, Integer> where = persistenceManager.getScenarioElementDao().queryBuilder().orderBy("ZORDER", true).where();
			where.eq("ZDELETED", false).or().isNull("ZDELETED").and().eq("ZSCENARIODEFINITION", scenarioDefinition.getPk());
			return where.query();
		} catch (SQLException e) {
			logger.error("Could not fetch all scenarioElements of scenarioDefinition: " + scenarioDefinition, e);
		}
		return null;
	}

	/**
	 * Specifications that are not deleted and not yet linked to a definition. eq(false) does not
	 * match a NULL ZDELETED, so such rows are not returned here.
	 */
	public List<ILPScenarioSpecification> fetchAllSpecificationsToImport() {
		try {
			Where<ILPScenarioSpecification, Integer> where = persistenceManager.getScenarioSpecificationDao().queryBuilder().where();
			where.eq("ZDELETED", false).and().isNull("ZDEFINITION");
			return where.query();
		} catch (Exception e) {
			logger.error("Could not get all specifications to import", e);
		}
		return new ArrayList<>();
	}

	public List<ILPScenarioElementResult> fetchAllScenarioElementResults() {
		try {
			Where<ILPScenarioElementResult, Integer> where = persistenceManager.getScenarioElementResultDao().queryBuilder().where();
			where.isNotNull("ZRESULT");
			return where.query();
		} catch (Exception e) {
			logger.error("Could not get all ScenarioElementResults", e);
		}
		return new ArrayList<>();
	}

	public List<ILPScenario> fetchAllScenariosWithoutStatus() {
		try {
			Where<ILPScenario, Integer> where = persistenceManager.getScenarioDao().queryBuilder().where();
			where.isNull("ZSTATUS");
			return where.query();
		} catch (Exception e) {
			logger.error("Could not get all ILPScenarios", e);
		}
		return new ArrayList<>();
	}

	/**
	 * Each scenario is updated in its own try, so one failed update does not stop the rest. When
	 * no scenario is current, nothing is written.
	 */
	public void resetCurrentScenarios() {
		try {
			Where<ILPScenario, Integer> where = persistenceManager.getScenarioDao().queryBuilder().where();
			where.eq("ZCURRENT", true);
			List<ILPScenario> result = where.query();
			if (CollectionUtils.isEmpty(result)) {
				return;
			}
			for (ILPScenario scenario : result) {
				try {
					scenario.setCurrent(false);
					persistenceManager.getScenarioDao().update(scenario);
				} catch (Exception e) {
					logger.error("Could not update scenario: " + scenario, e);
				}
			}
		} catch (Exception e) {
			logger.error("Could not reset current scenarios", e);
		}
	}

	/**
	 * Works like resetCurrentScenarios, but stores each definition through touchAndStore rather
	 * than the DAO.
	 */
	public void resetEditingScenarioDefs() {
		try {
			Where<ILPScenarioDefinition, Integer> where = persistenceManager.getScenarioDefinitionDao().queryBuilder().where();
			where.eq("ZEDITING", true);
			List<ILPScenarioDefinition> result = where.query();
			if (CollectionUtils.isEmpty(result)) {
				return;
			}
			for (ILPScenarioDefinition scenarioDefinition : result) {
				try {
					scenarioDefinition.setEditing(false);
					scenarioDefinition.touchAndStore();
				} catch (Exception e) {
					logger.error("Could not update scenarioDef: " + scenarioDefinition, e);
				}
			}
		} catch (Exception e) {
			logger.error("Could not reset editing scenarioDefs", e);
		}
	}

	public List<ILPScenarioDefinition> fetchAllScenarioDefETest() {
		try {
			Where<ILPScenarioDefinition, Integer> where = persistenceManager.getScenarioDefinitionDao().queryBuilder().where();
			where.eq("ZPLAYMODE", ILPScenarioDefinition.ScenarioPlayMode.SCENARIO_PLAYMODE_ETEST.getCode());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not get all scenarioDefs type etest", e);
		}
		return new ArrayList<>();
	}

	public List<ILPScenario> fetchAllETestScenarios() {
		try {
			Where<ILPScenario, Integer> where = persistenceManager.getScenarioDao().queryBuilder().where();
			where.eq("ZPLAYMODE", ILPScenarioDefinition.ScenarioPlayMode.SCENARIO_PLAYMODE_ETEST.getCode());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not get all scenarios type etest", e);
		}
		return new ArrayList<>();
	}

	/**
	 * Loads all non-deleted specifications sorted by name, then description, and filters for
	 * e-tests in Java. A specification with no definition is kept for any course. One with a
	 * definition is kept only if that definition references courseDef.
	 */
	public List<ILPScenarioSpecification> fetchAllScenarioSpecificationETestsByCourse(ILPCourseDef courseDef) {
		try {
			Where<ILPScenarioSpecification, Integer> where = persistenceManager.getScenarioSpecificationDao().queryBuilder().orderBy("ZNAME", true).orderBy("ZDESCRIPTION", true).where();
			where.eq("ZDELETED", false);
			List<ILPScenarioSpecification> specs = where.query();
			List<ILPScenarioSpecification> result = new ArrayList<>();
			for (ILPScenarioSpecification specification : specs) {
				if (specification.isETest()) {
					if (specification.getScenarioDefinition() != null) {
						if (specification.getScenarioDefinition().hasReferencedCourse(courseDef)) {
							result.add(specification);
						}
					} else {
						result.add(specification);
					}
				}
			}
			return result;
		} catch (Exception e) {
			logger.error("Could not get all scenarioSpecifications type etest", e);
		}
		return new ArrayList<>();
	}

	/**
	 * courseDef must not be null; a null courseDef is caught and gives an empty list.
	 */
	public List<ILPScenarioSpecification> fetchAllScenarioSpecificationsWithIdAndCourse(List<String> ids, ILPCourseDef courseDef) {
		try {
			Where<ILPScenarioSpecification, Integer> where = persistenceManager.getScenarioSpecificationDao().queryBuilder().orderBy("ZNAME", true).orderBy("ZDESCRIPTION", true).where();
			where.eq("ZDELETED", false).and().in("ZID", ids).and().eq("ZCOURSEDEF", courseDef.getPk());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not get all scenarioSpecifications with ids: " + ArrayUtils.toString(ids), e);
		}
		return new ArrayList<>();
	}

	public List<ILPScenarioSpecification> fetchAllScenarioSpecificationByCourse(ILPCourseDef courseDef) {
		try {
			Where<ILPScenarioSpecification, Integer> where = persistenceManager.getScenarioSpecificationDao().queryBuilder().where();
			where.eq("ZCOURSEDEF", courseDef.getPk());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch all scenarioSpecifications of course: " + courseDef, e);
		}
		return new ArrayList<>();
	}

	public List<ILPScenario> fetchScenariosByPlayModeAndState(ILPScenarioDefinition.ScenarioPlayMode scenarioPlayMode, ILPScenario.ScenarioStatus scenarioStatus) {
		try {
			Where<ILPScenario, Integer> where = persistenceManager.getScenarioDao().queryBuilder().where();
			where.eq("ZPLAYMODE", scenarioPlayMode.getCode()).and().eq("ZSTATUS", scenarioStatus.getCode());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not get scenarios with playMode: " + scenarioPlayMode + ". status: " + scenarioStatus, e);
		}
		return new ArrayList<>();
	}

	/**
	 * Looks only among elements of the given definition and returns the first element of that
	 * type.
	 */
	public ILPScenarioElement fetchSingleElementWithType(ILPScenarioDefinition scenarioDefinition, ILPScenarioElement.ScenarioElementType type) {
		try {
			Where<ILPScenarioElement, Integer> where = persistenceManager.getScenarioElementDao().queryBuilder().where();
			where.eq("ZTYPE", type.getCode()).and().eq("ZSCENARIODEFINITION", scenarioDefinition.getPk());
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch single element with type: " + type + " from definition: " + scenarioDefinition, e);
		}
		return null;
	}

	/**
	 * Sorted by newest start date first, so the first row is the most recently started running
	 * scenario. Any failure is swallowed and gives null, the same as when no scenario is running.
	 */
	public ILPScenario fetchLatestRunningScenario() {
		try {
			Where<ILPScenario, Integer> where = persistenceManager.getScenarioDao().queryBuilder().orderBy("ZSTARTDATE", false).where();
			where.eq("ZSTATUS", ILPScenario.ScenarioStatus.SCENARIO_STATUS_RUNNING.getCode());
			return firstObject(where.query());
		} catch (Exception e) {
		}
		return null;
	}


	/**
	 * Also false when the lookup failed, because the fetch then returns an empty list.
	 */
	public boolean hasPartiallyInstalledEbooks() {
		List<ILPEProduct> products = fetchPartiallyInstalledEbooksNotBeingExcerpts();
		return products != null && !products.isEmpty();
	}

	public List<ILPEProduct> fetchPartiallyInstalledEbooksNotBeingExcerpts() {
		try {
			QueryBuilder<ILPEProduct, Integer> queryBuilder = persistenceManager.getEProductDao().queryBuilder();
			Where where = queryBuilder.where();
			where.eq("ZCONTENTSTATE", ILPBookTypes.ContentState.CONTENT_STATE_PARTIALLY_LOADED.getType()).and().eq("ZPRODUCTTYPE", ILPEProduct.ProductType.PRODUCT_TYPE_COURSE_PRODUCT.getType());
			List<ILPEProduct> products = where.query();
			// Keeps only products that have a license whose policy is not restricted, and whose
			// course product is not issue based. If any product throws here, the whole call falls
			// into the catch and returns an empty list.
			return products.stream().filter(p -> p.getLicense() != null && !p.getLicense().getLicensePolicyEnum().equals(ILPLicense.LicensePolicy.LICENSE_POLICY_RESTRICTED)).filter(p -> !p.getCourseProduct().isIssueBased()).collect(Collectors.toList());
		} catch (Exception e) {
			logger.error("Could not get partially installed ebooks", e);
		}
		return new ArrayList<>();
	}

	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
