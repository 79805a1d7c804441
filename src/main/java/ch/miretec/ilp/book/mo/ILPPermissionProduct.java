/*
 * Maps one row of the permission-product table through ORMLite annotations. Each row ties a
 * required permission reference to an eProduct, an environment config, a mandant config and a
 * lazily created collection of permission definitions. License queries answer from the single
 * license supplied by the inherited getLicense, and the child-list methods return empty lists.
 * getEProduct refreshes the linked eProduct through the persistence manager before returning it.
 * Because equals and hashCode both go through getEProduct, comparing or hashing an instance
 * reaches the persistence layer each time.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = ILPPermissionProduct.TABLE_NAME)
public class ILPPermissionProduct extends ILPAbstractProduct {// NO_UCD
    private static ILogger logger = ILPLogManager.getLogger(ILPPermissionProduct.class);
    /**
     * The table and column-name constants feed the annotations below, so their strings must match
     * the database schema exactly.
     */
    public static final String TABLE_NAME = "ZILPPERMISSONPRODUCT";

    public static final String EPRODUCT_FK_FIELD_NAME = "ZEPRODUCT";
    public static final String PERMISSION_REFERENCE_FIELD_NAME = "ZPERMISSIONREFERENCE";

    public static final String ENVIRONMENT_CONFIG_FK_FIELD_NAME = "ZENVIRONMENTCONFIG"; //NO_UCD
    public static final String MANDANT_CONFIG_FK_FIELD_NAME = "ZMANDANTCONFIG"; //NO_UCD
    public static final String COURSE_PRODUCT_FK_FIELD_NAME = "ZCOURSEPRODUCT"; //NO_UCD

    /**
     * The column is created NOT NULL, so a row cannot be stored until a permission reference is
     * set.
     */
    @DatabaseField(canBeNull = false, columnName = ILPPermissionProduct.PERMISSION_REFERENCE_FIELD_NAME, index = true)
    private String permissionReference;

    // fk eProduct
    @DatabaseField(columnName = ILPPermissionProduct.EPRODUCT_FK_FIELD_NAME, index = true, maxForeignAutoRefreshLevel = 3, foreignAutoRefresh = true, foreign = true)
    private ILPEProduct eProduct;

    // fk permissionDefinitions
    @ForeignCollectionField
    private ForeignCollection<ILPPermissionDefinition> permissionsDefinitions;

    // fk environmentConfig
    @DatabaseField(columnName = ENVIRONMENT_CONFIG_FK_FIELD_NAME, index = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    private ILPEnvironmentConfig environmentConfig;

    // fk mandantConfig
    @DatabaseField(columnName = MANDANT_CONFIG_FK_FIELD_NAME, index = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    private ILPMandantConfig mandantConfig;

    public String getPermissionReference() {
        return permissionReference;
    }

    public void setPermissionReference(String permissionReference) {
        this.permissionReference = permissionReference;
    }

    public void setEProduct(ILPEProduct eProduct) {
        this.eProduct = eProduct;
    }

    /**
     * Creates the collection on first access while the field is still null.
     * assignEmptyForeignCollection locates the field by the string name passed to it, so that
     * string must stay equal to the field name. On SQLException the error is logged and an
     * internal-error notice is shown, and the method can then return null.
     */
    public ForeignCollection<ILPPermissionDefinition> getPermissionsDefinitions() {
        if (this.permissionsDefinitions == null) {
            try {
                ILPPersistenceManager.instance().getPermissionProductDao().assignEmptyForeignCollection(this, "permissionsDefinitions");
                this.permissionsDefinitions.refreshCollection();
            } catch (SQLException e) {
                ILPPermissionProduct.logger.error("Could not create empty foreign collection for permissionProduct.permissionsDefinitions", e);
                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
            }
        }
        return this.permissionsDefinitions;
    }

    public void setPermissionsDefinitions(ForeignCollection<ILPPermissionDefinition> permissionsDefinitions) {
        this.permissionsDefinitions = permissionsDefinitions;
    }

    public ILPEnvironmentConfig getEnvironmentConfig() {
        return environmentConfig;
    }

    public void setEnvironmentConfig(ILPEnvironmentConfig environmentConfig) {
        this.environmentConfig = environmentConfig;
    }

    public ILPMandantConfig getMandantConfig() {
        return mandantConfig;
    }

    public void setMandantConfig(ILPMandantConfig mandantConfig) {
        this.mandantConfig = mandantConfig;
    }

    @Override
    public boolean isUpdateAvailable() {
        return false;
    }

    /**
     * Returns the stored eProduct as it is, without the refresh that getEProduct performs, and
     * writes an info log line on every call.
     */
    @Override
    public ILPEProduct getParent() {
        ILPPermissionProduct.logger.info("Check this!! ILPPermissionProduct - Not implemented yet.");
        return eProduct;
    }

    /**
     * Refreshes the linked eProduct through the persistence manager on every call before returning
     * it, so equals and hashCode also trigger a refresh each time.
     */
    @Override
    public ILPEProduct getEProduct() {
        ILPPersistenceManager.instance().refreshEProduct(this.eProduct);
        return this.eProduct;
    }

    @Override
    public ILPLicense determineLicense() {
        return this.getLicense();
    }

    @Override
    public ILPLicense determineLicenseWithValidUsage() {
        // Yields the license only while the inherited usage check holds; otherwise callers get
        // null.
        if (this.isLicenseUsageGranted()) {
            return this.getLicense();
        }
        return null;
    }

    @Override
    public ILPLicense determineLicenseWithPolicyGrantedAndUsageGranted() {
        // A missing license and a failed policy-and-usage check both give null.
        if (getLicense() != null && getLicense().isLicensePolicyGrantedAndUsageGranted()) {
            return getLicense(); // just one license always, no children or so
        }
        return null;
    }

    /**
     * This method and the two below build a new empty list on each call, so a caller that adds to
     * the result changes nothing here.
     */
    @Override
    public List<ILPEProduct> getLicensedChildren() {
        return new ArrayList<>();
    }

    @Override
    public List<ILPEProduct> getChildrenWithExcerpt() {
        return new ArrayList<>();
    }

    @Override
    public List<ILPEProduct> getInstalledChildren() {
        return new ArrayList<>();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof ILPPermissionProduct)) {
            return false;
        }

        ILPPermissionProduct otherProduct = (ILPPermissionProduct) obj;
        // Equality rests on the refreshed eProducts alone, so two rows with different permission
        // references under the same eProduct compare equal.
        return this.getEProduct().equals(otherProduct.getEProduct());
    }

    @Override
    public int hashCode() {

        final int prime = 31;
        // Computed from the eProduct's hash alone, since equals compares only the eProducts.
        int result = 1;
        // With prime 31 and start 1 the result is 31 + h, where h is the eProduct's hash.
        result = (prime * result) + this.getEProduct().hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ILPPermissionProduct [permissionReference=" + this.permissionReference + ", title=" + this.getTitle() + "]";
    }
}
