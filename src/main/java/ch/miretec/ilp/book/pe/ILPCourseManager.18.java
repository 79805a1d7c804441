package ch.miretec.ilp.book.pe;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.ILPAgent;
import ch.miretec.ilp.book.mo.ILPAssetProduct;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPCourseSeries;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPEnvironment;
import ch.miretec.ilp.book.mo.ILPEnvironmentConfig;
import ch.miretec.ilp.book.mo.ILPExerciseProduct;
import ch.miretec.ilp.book.mo.ILPImageZipDescriptor;
import ch.miretec.ilp.book.mo.ILPIssueProduct;
import ch.miretec.ilp.book.mo.ILPLicense;
import ch.miretec.ilp.book.mo.ILPMandant;
import ch.miretec.ilp.book.mo.ILPMandantConfig;
import ch.miretec.ilp.book.mo.ILPPermissionProduct;
import ch.miretec.ilp.book.mo.ILPTopicProduct;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.ColumnArg;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

/**
 * Read-side queries over eProducts, their typed products, mandants, environments and their
 * configs. Most finders log failures and return null; the pk finders wrap SQLException in
 * PersistenceException and rethrow. Callers must handle both.
 */
public class ILPCourseManager {
    static ILogger logger = ILPLogManager.getLogger(ILPCourseManager.class);

    /**
     * Every query here goes through this field, except the refresh in eProductsFromPKList, which
     * calls the singleton directly.
     */
    public ILPPersistenceManager persistenceManager = ILPPersistenceManager.instance();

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
            String errorsMessage1 = "Could not fetch mandants by mandantIds: " + mandantIds;
            logger.error(errorsMessage1, e);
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

}
