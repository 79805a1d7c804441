/*
 * Maps one course product row to an ORMLite table and links it to its course definition, course
 * series, image zip descriptor, eProduct and four child collections. Several getters refresh an
 * object through the shared ILPPersistenceManager singleton before returning it, so callers see
 * stored values rather than stale ones. Child collections start null on objects built in code and
 * are assigned lazily through the course product DAO on first access. Update checks first compare
 * the config version numbers, then ask issue, exercise and asset children in turn. License and
 * child listings are assembled from ILPCourseManager queries, partly by recursing into each issue
 * product.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.HTMLUtils;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Column names are public static final String constants because annotation attributes such as
 * columnName and tableName require compile-time constants.
 */
@DatabaseTable(tableName = ILPCourseProduct.TABLE_NAME)
public class ILPCourseProduct extends ILPAbstractProduct
{
    /**
     * One logger is shared by all instances and is used for load failures, refresh failures and
     * the update notice.
     */
    private static ILogger logger = ILPLogManager.getLogger(ILPCourseProduct.class); 

    public static final String TABLE_NAME = "ZILPCOURSEPRODUCT";

    public static final String COURSE_IDENTIFIER_FIELD_NAME = "ZCOURSEIDENTIFIER";

    public static final String COURSE_REFERENCE_FIELD_NAME = "ZCOURSEREFERENCE";

    public static final String CONFIG_CURRENT_VERSION_FIELD_NAME = "ZCONFIGCURRENTVERSION";

    public static final String CONFIG_LATEST_VERSION_FIELD_NAME = "ZCONFIGLATESTVERSION";

    public static final String COVER_FILE_MAME_LOW_RES_FIELD_NAME = "ZCOVERFILENAMELOWRES";

    public static final String THUMB_FILE_MAME_LOW_RES_FIELD_NAME = "ZTHUMBFILENAMELOWRES";

    public static final String PUBLISH_DATE_FIELD_NAME = "ZPUBLISHDATE";

    public static final String STATE_FIELD_NAME = "ZSTATE";

    public static final String ISBN_FIELD_NAME = "ZISBN";

    public static final String EDITION_FIELD_NAME = "ZEDITION";

    public static final String IMAGE_ZIP_DESCRIPTOR_FK_FIELD_NAME = "ZIMAGEZIPDESCRIPTOR";

    public static final String SYMBOL_FILE_MAME_LOW_RES_OFF_FIELD_NAME = "ZSYMBOLFILENAMELOWRESOFF";

    public static final String SYMBOL_FILE_MAME_LOW_RES_ON_FIELD_NAME = "ZSYMBOLFILENAMELOWRESON";

    public static final String AUTHORS_FIELD_NAME = "ZAUTHORS";

    public static final String SUB_TITLE_FIELD_NAME = "ZSUBTITLE";

    public static final String COURSE_SERIES_FK_FIELD_NAME = "ZCOURSESERIES";

    public static final String COURSE_CONFIG_FILE_REFERENCE_FIELD_NAME = "ZCOURSECONFIGFILEREFERENCE";

    public static final String COURSE_FK_FIELD_NAME = "ZCOURSE";

    public static final String PRINT_CODE_FIELD_NAME = "ZPRINTCODE";

    public static final String ABSTRACT_TEXT_FIELD_NAME = "ZABSTRACTTEXT";

    public static final String EXCERPT_FIELD_NAME = "ZEXCERPT";

    public static final String EPRODUCT_FK_FIELD_NAME = "ZEPRODUCT";

    public static final String CLOUD_DATA_FIELD_NAME = "ZCLOUDDATA";

    /**
     * Indexed because getCourse resolves a missing course by this identifier together with
     * courseReference.
     */
    @DatabaseField(columnName = COURSE_IDENTIFIER_FIELD_NAME, index = true)
    private String courseIdentifier;

    @DatabaseField(columnName = COURSE_REFERENCE_FIELD_NAME, index = true)
    private String courseReference;

    /**
     * Compared with configLatestVersion in isNewerConfigVersionAvailable; either may be null,
     * which counts as no newer version.
     */
    @DatabaseField(columnName = CONFIG_CURRENT_VERSION_FIELD_NAME)
    private Integer configCurrentVersion;

    @DatabaseField(columnName = CONFIG_LATEST_VERSION_FIELD_NAME)
    private Integer configLatestVersion;

    @DatabaseField(columnName = COVER_FILE_MAME_LOW_RES_FIELD_NAME)
    private String coverFileName;

    @DatabaseField(columnName = THUMB_FILE_MAME_LOW_RES_FIELD_NAME)
    private String thumbFileName;

    @DatabaseField(columnName = PUBLISH_DATE_FIELD_NAME)
    private DateTime publishDate;

    @DatabaseField(columnName = EDITION_FIELD_NAME, index = true)
    private Integer edition;

    @DatabaseField(columnName = ISBN_FIELD_NAME, index = true)
    private String isbn;

    @DatabaseField(columnName = STATE_FIELD_NAME, index = true)
    private Integer state;

    /**
     * Foreign references with foreignAutoRefresh make ORMLite load the referenced row when this
     * row is read, nesting such loads at most three levels deep; unlike the other foreign columns
     * this one is not indexed.
     */
    @DatabaseField(columnName = IMAGE_ZIP_DESCRIPTOR_FK_FIELD_NAME, index = false, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel=3)
    private ILPImageZipDescriptor imageZipDescriptor;

    @DatabaseField(columnName = SYMBOL_FILE_MAME_LOW_RES_OFF_FIELD_NAME)
    private String symbolFileNameOff;

    @DatabaseField(columnName = SYMBOL_FILE_MAME_LOW_RES_ON_FIELD_NAME)
    private String symbolFileNameOn;

    @DatabaseField(columnName = AUTHORS_FIELD_NAME)
    private String authors;

    @DatabaseField(columnName = SUB_TITLE_FIELD_NAME)
    private String subTitle;

    @DatabaseField(columnName = COURSE_SERIES_FK_FIELD_NAME, index = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel=3)
    private ILPCourseSeries courseSeries;

    @DatabaseField(columnName = COURSE_CONFIG_FILE_REFERENCE_FIELD_NAME)
    private String courseConfigFileReference;

    @DatabaseField(columnName = COURSE_FK_FIELD_NAME, index = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel=3)
    private ILPCourseDef course;

    @DatabaseField(columnName = PRINT_CODE_FIELD_NAME)
    private String printCode;

    @DatabaseField(columnName = ABSTRACT_TEXT_FIELD_NAME)
    private String abstractText;

    /**
     * Nullable in the table; hasExcerpt treats null as false.
     */
    @DatabaseField(columnName = EXCERPT_FIELD_NAME)
    private Boolean excerpt;

    /**
     * Nullable in the table; getHasCloudData treats null as false.
     */
    @DatabaseField(columnName = CLOUD_DATA_FIELD_NAME)
    private Boolean hasCloudData;
    
    @DatabaseField(columnName = EPRODUCT_FK_FIELD_NAME, index = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel=3)
    private ILPEProduct eProduct;
    
    /**
     * ORMLite fills these collections with child rows whose foreign column points at this product;
     * on an instance built with new they stay null until the lazy getters assign them.
     */
    @ForeignCollectionField
    private ForeignCollection<ILPIssueProduct> issueProducts;

    @ForeignCollectionField
    private ForeignCollection<ILPExerciseProduct> exerciseProducts;

    @ForeignCollectionField
    private ForeignCollection<ILPAssetProduct> assetProducts;

    @ForeignCollectionField
    private ForeignCollection<ILPDestinationDefinition> destinationDefinitions;
    
    /**
     * ORMLite needs a no-argument constructor to create instances when it reads rows.
     */
    public ILPCourseProduct()
    {
    }

    /**
     * Only the course reference is set; all other fields, including the collections, stay null
     * until assigned or loaded.
     */
    public ILPCourseProduct(final ILPCourseDef course)
    {
        this();
        this.course = course;
    }

    public Integer getConfigCurrentVersion()
    {
        return configCurrentVersion;
    }

    public void setConfigCurrentVersion(final Integer configCurrentVersion)
    {
        this.configCurrentVersion = configCurrentVersion;
    }

    public Integer getConfigLatestVersion()
    {
        return configLatestVersion;
    }

    public void setConfigLatestVersion(final Integer configLatestVersion)
    {
        this.configLatestVersion = configLatestVersion;
    }

    public String getCourseIdentifier()
    {
        return courseIdentifier;
    }

    public void setCourseIdentifier(final String courseIdentifier)
    {
        this.courseIdentifier = courseIdentifier;
    }

    public String getCourseReference()
    {
        return courseReference;
    }

    public void setCourseReference(final String courseReference)
    {
        this.courseReference = courseReference;
    }

    public Integer getEdition()
    {
        return edition;
    }

    public void setEdition(final Integer edition)
    {
        this.edition = edition;
    }

    public String getSubTitle()
    {
        return subTitle;
    }

    public void setSubTitle(final String subTitle)
    {
        this.subTitle = subTitle;
    }

    public String getAbstractText()
    {
        return abstractText;
    }

    public void setAbstractText(final String abstractText)
    {
        this.abstractText = abstractText;
    }

    public String getPrintCode()
    {
        return printCode;
    }

    public void setPrintCode(final String printCode)
    {
        this.printCode = printCode;
    }

    public String getIsbn()
    {
        return isbn;
    }

    public void setIsbn(final String isbn)
    {
        this.isbn = isbn;
    }

    public String getIsbnOrReference()
    {
        // A null, empty or whitespace-only ISBN falls back to the course reference, and a null
        // reference gives "-". For example isbn "  " with reference "R1" gives "R1", and with
        // reference null gives "-"; an empty reference is returned as is.
        return StringUtils.isNotBlank(getIsbn()) ? getIsbn() : (getCourseReference() != null ? getCourseReference() : "-");
    }

    public Integer getState()
    {
        return state;
    }

    public void setState(final Integer state)
    {
        this.state = state;
    }

    public DateTime getPublishDate()
    {
        return publishDate;
    }

    public void setPublishDate(final DateTime publishDate)
    {
        this.publishDate = publishDate;
    }

    public String getAuthors()
    {
        return authors;
    }

    public String getAuthorsAsText()
    {
        // Authors are held as HTML and converted to plain text on each call; the stored value is
        // not changed.
        return HTMLUtils.prettyPrintHTMLToPlainText(this.authors);
    }

    public void setAuthors(final String authors)
    {
        this.authors = authors;
    }

    public ILPCourseSeries getCourseSeries()
    {
        // The series is refreshed on every call before it is returned, so repeated calls each hit
        // the persistence layer.
        ILPPersistenceManager.instance().refreshCourseSeries(courseSeries);
        return courseSeries;
    }

    public void setCourseSeries(final ILPCourseSeries courseSeries)
    {
        this.courseSeries = courseSeries;
    }

    public void setCourseConfigFileReference(final String courseConfigFileReference)
    {
        this.courseConfigFileReference = courseConfigFileReference;
    }

    public String getCourseConfigFileReference()
    {
        return this.courseConfigFileReference;
    }

    public ForeignCollection<ILPIssueProduct> getIssueProducts()
    {
        if (this.issueProducts == null)
        {
            try
            {
                // assignEmptyForeignCollection locates the field by the string "issueProducts", so
                // renaming the field breaks this call. If it throws, the field stays null and this
                // getter returns null; if only refreshCollection throws, the assigned collection
                // is returned.
                ILPPersistenceManager.instance().getCourseProductDao().assignEmptyForeignCollection(this, "issueProducts");
                this.issueProducts.refreshCollection();
            }
            catch (SQLException ex)
            {
                logger.error("Could not create empty foreign collection for courseProduct.issueProducts", ex);
            }
        }
        return this.issueProducts;
    }

    public void setIssueProducts(final ForeignCollection<ILPIssueProduct> issueProducts)
    {
        this.issueProducts = issueProducts;
    }

    public ForeignCollection<ILPExerciseProduct> getExerciseProducts()
    {
        if (this.exerciseProducts == null)
        {
            try
            {
                // Same lazy assignment as for issue products, keyed by the field name
                // "exerciseProducts"; a failure is logged and may leave the result null.
                ILPPersistenceManager.instance().getCourseProductDao().assignEmptyForeignCollection(this, "exerciseProducts");
                this.exerciseProducts.refreshCollection();
            }
            catch (SQLException ex)
            {
                logger.error("Could not create empty foreign collection for courseProduct.exerciseProducts", ex);
            }
        }
        return exerciseProducts;
    }

    public void setExerciseProducts(final ForeignCollection<ILPExerciseProduct> exerciseProducts)
    {
        this.exerciseProducts = exerciseProducts;
    }

    public ForeignCollection<ILPAssetProduct> getAssetProducts()
    {
        if (this.assetProducts == null)
        {
            try
            {
                ILPPersistenceManager.instance().getCourseProductDao().assignEmptyForeignCollection(this, "assetProducts");
                // Unlike the issue and exercise getters, this one also calls refreshAll, which
                // refreshes each element of the collection from the database.
                this.assetProducts.refreshCollection();
                this.assetProducts.refreshAll();
            }
            catch (SQLException ex)
            {
                logger.error("Could not create empty foreign collection for courseProduct.assetProducts", ex);
            }
        }
        return this.assetProducts;
    }

    public void setAssetProducts(final ForeignCollection<ILPAssetProduct> assetProducts)
    {
        this.assetProducts = assetProducts;
    }

    public ForeignCollection<ILPDestinationDefinition> getDestinationDefinitions()
    {
        if (this.destinationDefinitions == null)
        {
            try
            {
                // Follows the asset pattern, including refreshAll; destination definitions are not
                // consulted by isUpdateAvailable.
                ILPPersistenceManager.instance().getCourseProductDao().assignEmptyForeignCollection(this, "destinationDefinitions");
                this.destinationDefinitions.refreshCollection();
                this.destinationDefinitions.refreshAll();
            }
            catch (SQLException ex)
            {
                logger.error("Could not create empty foreign collection for courseProduct.destinationDefinitions", ex);
            }
        }
        return this.destinationDefinitions;
    }
    
    public void setDestinationDefinitions(final ForeignCollection<ILPDestinationDefinition> destinationDefinitions)
    {
        this.destinationDefinitions = destinationDefinitions;
    }

    @Override
    public ILPEProduct getEProduct()
    {
        // This product is refreshed first so the eProduct foreign reference matches the stored
        // row, then the eProduct itself is refreshed; both happen on every call.
        ILPPersistenceManager.instance().refreshCourseProduct(this);
        ILPPersistenceManager.instance().refreshEProduct(this.eProduct);
        return eProduct;
    }
    
    public void setEProduct(final ILPEProduct eProduct)
    {
        this.eProduct = eProduct;
    }

    public ILPCourseDef getCourse()
    {
        // When no course is set, it is looked up by identifier and reference. If the lookup
        // throws, the error is logged and course stays null, yet refreshCourse is still called
        // below, with null.
        if(this.course == null)
        {
            try
            {
                setCourse(ILPCourseManager.instance().fetchCourseWithId_reference(getCourseIdentifier(), getCourseReference()));
            }
            catch (PersistenceException ex)
            {
                logger.error("Could not fetch course of courseProduct: " + this, ex);
            }
        }
        ILPPersistenceManager.instance().refreshCourse(this.course);
        return course;
    }

    public void setCourse(final ILPCourseDef course)
    {
        this.course = course;
    }

    public String getSymbolFileNameOn()
    {
        return symbolFileNameOn;
    }

    public void setSymbolFileNameOn(final String symbolFileNameOn)
    {
        this.symbolFileNameOn = symbolFileNameOn;
    }

    public String getSymbolFileNameOff()
    {
        return symbolFileNameOff;
    }

    public void setSymbolFileNameOff(final String symbolFileNameOff)
    {
        this.symbolFileNameOff = symbolFileNameOff;
    }

    public String getThumbFileName()
    {
        return thumbFileName;
    }

    public void setThumbFileName(final String thumbFileName)
    {
        this.thumbFileName = thumbFileName;
    }

    public String getCoverFileName()
    {
        return coverFileName;
    }

    public void setCoverFileName(final String coverFileName)
    {
        this.coverFileName = coverFileName;
    }

    public ILPImageZipDescriptor getImageZipDescriptor()
    {
        // Refreshed on every call, like the other foreign getters.
        ILPPersistenceManager.instance().refreshImageDescriptor(imageZipDescriptor);
        return imageZipDescriptor;
    }

    public void setImageZipDescriptor(ILPImageZipDescriptor imageZipDescriptor)
    {
        this.imageZipDescriptor = imageZipDescriptor;
    }

    @Override
    public boolean isUpdateAvailable()
    {
        // The iterators are declared outside the try blocks so each finally block can close its
        // iterator even after an early return from inside the loop.
        CloseableIterator<ILPIssueProduct> itIssueProducts = null;
        CloseableIterator<ILPExerciseProduct> itExerciseProducts = null;
        CloseableIterator<ILPAssetProduct> itAssetProducts = null;
        // Refreshing first makes the version fields below reflect the stored row rather than
        // values held in memory.
        ILPPersistenceManager.instance().refreshCourseProduct(this);
        // A newer config version short-circuits everything else, so no child collections are
        // opened in that case.
        if(isNewerConfigVersionAvailable())
        {
            return true;
        }
        try
        {
            // A closeableIterator keeps a database cursor open until closed. Any exception in this
            // group is ignored, so the exercise and asset groups are still checked; the first
            // child that reports an update ends the search with true.
            itIssueProducts = getIssueProducts().closeableIterator();
            while (itIssueProducts.hasNext())
            {
                if(itIssueProducts.next().isUpdateAvailable())
                {
                    return true;
                }
            }
        }
        catch (Exception ex)
        {
            /* ignore this */
        }finally {
            if (itIssueProducts != null) {
                try {
                    itIssueProducts.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        try
        {
            // Checked only after every issue product has reported no update or the issue check
            // failed.
            itExerciseProducts = getExerciseProducts().closeableIterator();
            while (itExerciseProducts.hasNext())
            {
                if(itExerciseProducts.next().isUpdateAvailable())
                {
                    return true;
                }
            }
        }
        catch (Exception ex)
        {
            /* ignore this */
        }finally {
            if (itExerciseProducts != null) {
                try {
                    itExerciseProducts.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        try
        {
            // Last group checked; if no group reports an update, the method returns false.
            itAssetProducts = getAssetProducts().closeableIterator();
            while (itAssetProducts.hasNext())
            {
                if(itAssetProducts.next().isUpdateAvailable())
                {
                    return true;
                }
            }
        }
        catch (Exception ex)
        {
            /* ignore this */
        }finally {
            if (itAssetProducts != null) {
                try {
                    itAssetProducts.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return false;
    }

    public boolean isNewerConfigVersionAvailable()
    {
        // Both values must be non-null before unboxing. For example current 3 and latest 5 gives
        // true; 5 and 5 gives false; a null on either side gives false.
        if ((configCurrentVersion != null) && (configLatestVersion != null) && (configCurrentVersion < configLatestVersion))
        {
            logger.info("Update available for " + this + ", curentVersion: " + configCurrentVersion + ", latestVersion: " + configLatestVersion);
            return true;
        }
        return false;
    }

    public String getMandantId()
    {
        // Assumes the eProduct, its mandant config and its mandant are all set. Each getEProduct
        // call refreshes this product and its eProduct again, so this method refreshes them twice.
        ILPPersistenceManager.instance().refreshMandant(getEProduct().getMandantConfig().getMandant());
        return getEProduct().getMandantConfig().getMandant().getMandantIdentifier();
    }

    public void setExcerpt(final boolean excerpt)
    {
        this.excerpt = excerpt;
    }

    public boolean hasExcerpt()
    {
        // Maps a null column value to false.
        return (this.excerpt != null) ? this.excerpt : false;
    }

    public boolean isFixedLayout()
    {
        // Reads the "fixedLayout" property of the eProduct, passing false as the default.
        return getEProduct().propertyBooleanWithName_defaultValue("fixedLayout", false);
    }

    public boolean isIssueBased()
    {
        // Issue-based is simply the inverse of the series' course-based flag; getCourseSeries
        // refreshes the series before it is read.
        return !getCourseSeries().isCourseBased();
    }

    public boolean hasEditableFields()
    {
        return getEProduct().propertyBooleanWithName_defaultValue("editableFields", false);
    }

    public String getLanguageCode()
    {
        return getEProduct().getLanguageCode();
    }

    @Override
    public ILPEProduct getParent()
    {
        // A course product reports no parent eProduct, so callers always receive null here.
        return null;
    }

    @Override
    public ILPLicense determineLicense()
    {
        try
        {
            // getLicense is inherited. If the refresh fails, the error is logged and the
            // unrefreshed license is returned.
            ILPPersistenceManager.instance().getLicenseDao().refresh(getLicense());
        }
        catch (SQLException ex)
        {
            logger.error("Could not refresh license", ex);
        }
        return getLicense();
    }

    @Override
    public ILPLicense determineLicenseWithValidUsage()
    {
        // Returns the refreshed license only when usage is granted, and null otherwise.
        if(isLicenseUsageGranted())
        {
            return determineLicense();
        }
        return null;
    }

    @Override
    public ILPLicense determineLicenseWithPolicyGrantedAndUsageGranted()
    {
        try
        {
            // Same refresh as determineLicense; on failure the unrefreshed license is still tested
            // below.
            ILPPersistenceManager.instance().getLicenseDao().refresh(getLicense());
        }
        catch (SQLException ex)
        {
            logger.error("Could not refresh license", ex);
        }
        // Returns null when there is no license or when policy and usage are not both granted.
        return (getLicense() != null && getLicense().isLicensePolicyGrantedAndUsageGranted()) ? getLicense() : null;
    }
    
    @Override
    public List<ILPEProduct> getChildrenWithExcerpt()
    {
        // Returns a new list that is never null; it is empty when the query gives null or no
        // issues.
        List<ILPEProduct> ret = new ArrayList<ILPEProduct>();
        List<ILPIssueProduct> issues = ILPCourseManager.instance().fetchAllIssueWithExcerptByCourseProduct(this);
        if(issues != null && !issues.isEmpty())
        {
            for (ILPIssueProduct issue : issues)
            {
                ret.add(issue.getEProduct());
            }
        }
        return ret;
    }
    
    @Override
    public List<ILPEProduct> getLicensedChildren()
    {
    	// The result collects, in this order, eProducts of licensed issues, licensed children of
    	// every issue, then eProducts of licensed exercises and licensed assets. Nothing is
    	// deduplicated, and a null or empty query result is skipped.
    	List<ILPEProduct> ret = new ArrayList<ILPEProduct>();
    	List<ILPIssueProduct> issues = ILPCourseManager.instance().fetchAllLicensedIssueProductsOfCourseProduct(this);
        if(issues != null && !issues.isEmpty())
        {
            for (ILPAbstractProduct product : issues)
            {
                ret.add(product.getEProduct());
            }
        }
        // retrieve all issues and collect their licensed children
        issues = ILPCourseManager.instance().fetchAllIssueProductsOfCourseProduct(this);
        if(issues != null && !issues.isEmpty())
        {
            for (ILPAbstractProduct product : issues)
            {
                ret.addAll(product.getLicensedChildren());
            }
        }
        List<ILPExerciseProduct> exercises = ILPCourseManager.instance().fetchAllLicensedExerciseProductsOfCourseProduct(this);
        if(exercises != null && !exercises.isEmpty())
        {
            for (ILPExerciseProduct exerciseProduct : exercises)
            {
                ret.add(exerciseProduct.getEProduct());
            }
        }
        List<ILPAssetProduct> assets = ILPCourseManager.instance().fetchAllLicensedAssetProductsOfCourseProduct(this);
        if(assets != null && !assets.isEmpty())
        {
            for (ILPAssetProduct assetProduct : assets)
            {
                ret.add(assetProduct.getEProduct());
            }
        }
        return ret;
    }
    
    @Override
    public List<ILPEProduct> getInstalledChildren()
    {
        // Same four-step layout as getLicensedChildren, built on loaded or partially loaded
        // children instead of licensed ones.
        List<ILPEProduct> ret = new ArrayList<ILPEProduct>();
        List<ILPIssueProduct> issues = ILPCourseManager.instance().fetchAllLoadedOrPartiallyLoadedIssueProductsOfCourseProduct(this);
        if(issues != null && !issues.isEmpty())
        {
            for (ILPAbstractProduct product : issues)
            {
                ret.add(product.getEProduct());
            }
        }
        // retrieve all issues and collect their installed children
        issues = ILPCourseManager.instance().fetchAllIssueProductsOfCourseProduct(this);
        if(issues != null && !issues.isEmpty())
        {
            for (ILPAbstractProduct product : issues)
            {
                // Each issue contributes its own installed children through its
                // getInstalledChildren.
                ret.addAll(product.getInstalledChildren());
            }
        }
        List<ILPExerciseProduct> exercises = ILPCourseManager.instance().fetchAllLoadedOrPartiallyExerciseProductsOfCourseProduct(this);
        if(exercises != null && !exercises.isEmpty())
        {
            for (ILPExerciseProduct exerciseProduct : exercises)
            {
                ret.add(exerciseProduct.getEProduct());
            }
        }
        List<ILPAssetProduct> assets = ILPCourseManager.instance().fetchAllLoadedOrPartiallyLoadedAssetProductsOfCourseProduct(this);
        if(assets != null && !assets.isEmpty())
        {
            for (ILPAssetProduct assetProduct : assets)
            {
                ret.add(assetProduct.getEProduct());
            }
        }
        return ret;
    }
    
    public boolean areAllLicensedIssueProdcutsInstalled()
    {
        // Checks every licensed child, including exercise and asset eProducts, not only issues. An
        // empty list returns true; any child not CONTENT_STATE_FULLY_LOADED returns false.
        for (ILPEProduct ilpeProduct : getLicensedChildren())
        {
            if(ilpeProduct.getContentStateEnum() != ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED)
            {
                return false;
            }
        }
        return true;
    }
    
    public boolean areAnyIssueProdcutsInstalled()
    {
        // Returns true at the first installed child that is an issue product; an empty list
        // returns false.
        for (ILPEProduct ilpeProduct : getInstalledChildren())
        {
            if(ilpeProduct.isIssueProduct())
            {
                return true;
            }
        }
        return false;
    }
    
    public boolean hasLicensedIssueProducts()
    {
    	// The iterator is declared outside the try so the finally block can close it quietly after
    	// an early return or a failure.
    	CloseableIterator<ILPIssueProduct> issueProducts = null;
        try
        {
        	issueProducts = getIssueProducts().closeableIterator();
        	while (issueProducts.hasNext())
        	{
        	    ILPIssueProduct issueProduct = issueProducts.next();
        		// The first issue whose determineLicense is non-null gives true. If
        		// getIssueProducts returns null or any call throws, the error is logged and the
        		// method falls through to false.
        		if(issueProduct.determineLicense() != null)
        		{
        			return true;
        		}
        	}
        }
        catch (Exception ex)
        {
        	logger.error("Could not check courseProcut for licensed issueProducts, reason: ", ex);
        }finally{
            if (issueProducts != null) {
                issueProducts.closeQuietly();
            }
        }
    	return false;
    }
    
    public Boolean getHasCloudData()
    {
        // The Boolean return is never null; a null column value reads as false.
        return hasCloudData != null && hasCloudData;
    }

    public void setHasCloudData(Boolean hasCloudData)
    {
        this.hasCloudData = hasCloudData;
    }
    
    public String getPrintCodeOrEdition()
    {
        // A non-blank print code wins, then a positive edition as decimal text, otherwise the
        // empty string. For example printCode null and edition 3 gives "3"; edition 0 or null
        // gives "".
        String toReturn = "";
        if (StringUtils.isNotBlank(getPrintCode()))
        {
            toReturn = getPrintCode();
        }
        else if (edition != null && edition > 0)
        {
            toReturn += getEdition();
        }
        return toReturn;
    }

    @Override
    public String toString()
    {
        // Only scalar fields are printed, so building this string triggers no refresh or lazy
        // load; getCourse and isNewerConfigVersionAvailable embed it in log messages.
        return "ILPCourseProduct [courseIdentifier=" + courseIdentifier + ", courseReference=" + courseReference + ", configCurrentVersion="
                + configCurrentVersion + ", configLatestVersion=" + configLatestVersion + ", edition=" + edition + ", printCode=" + printCode + ", isbn="
                + isbn + "]";
    }
}
