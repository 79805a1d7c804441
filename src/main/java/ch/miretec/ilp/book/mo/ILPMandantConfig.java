/*
 * Persists one configuration file record of a mandant through ORMLite, holding its file reference
 * and path, installed and latest version, preload flag, owning mandant and linked e-products.
 * isInstalled compares the two versions, and install logs the record and passes it to
 * ILPConfigurationManager to download and install. getEProducts gives the collection on demand: if
 * ORMLite left it unset, an empty collection is assigned through the persistence manager's DAO and
 * then refreshed.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPConfigurationManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = ILPMandantConfig.TABLE_NAME)
public class ILPMandantConfig extends AbstractCoreDataModel {

    public static final String TABLE_NAME = "ZILPMANDANTCONFIG";
    public static final String FILE_REFERENCE_FIELD_NAME = "ZFILEREFERENCE";
    public static final String FILE_PATH_FIELD_NAME = "ZFILEPATH";
    public static final String CURRENT_VERSION_FIELD_NAME = "ZCURRENTVERSION";
    public static final String LATEST_VERSION_FIELD_NAME = "ZLATESTVERSION";
    public static final String PRELOAD_FIELD_NAME = "ZPRELOAD";
    public static final String MANDANT_FK_FIELD_NAME = "ZMANDANT";

    private static ILogger logger = ILPLogManager.getLogger(ILPMandantConfig.class);

    @DatabaseField(columnName = FILE_REFERENCE_FIELD_NAME, canBeNull = false, index = true)
    private String fileReference;

    @DatabaseField(columnName = FILE_PATH_FIELD_NAME, canBeNull = false)
    private String filePath;

    @DatabaseField(columnName = CURRENT_VERSION_FIELD_NAME)
    private Integer currentVersion;

    @DatabaseField(columnName = LATEST_VERSION_FIELD_NAME)
    private Integer latestVersion;

    @DatabaseField(columnName = PRELOAD_FIELD_NAME, canBeNull = false)
    private Boolean preload;

    /**
     * Rows of ILPEProduct pointing back to this config; can be null after a load, so callers
     * should read it through getEProducts.
     */
    @ForeignCollectionField
    private ForeignCollection<ILPEProduct> eProducts;

    /**
     * The mandant is refreshed together with this record, up to three nested levels, so install
     * can read its identifier without a separate query.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = MANDANT_FK_FIELD_NAME, maxForeignAutoRefreshLevel = 3, index = true)
    private ILPMandant mandant;

    public ILPMandantConfig() {
    }

    /**
     * Installed only when currentVersion is set and equal in value to latestVersion: 3 and 3 gives
     * true, 3 and 4 gives false, and null with anything gives false.
     */
    public boolean isInstalled() {
        if (currentVersion == null) {
            return false;
        }
        return currentVersion.equals(latestVersion);
    }

    /**
     * A mandant must be set, since the log message dereferences it before the download starts.
     */
    public void install() {
        logger.info("Installing mandantConfig: " + this.getFilePath() + " of mandant: " + this.getMandant().getMandantIdentifier() + ".");
        new ILPConfigurationManager().downloadAndInstallMandantConfig(this);
    }

    public String getFileReference() {
        return fileReference;
    }

    public void setFileReference(String fileReference) {
        this.fileReference = fileReference;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Integer getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(Integer currentVersion) {
        this.currentVersion = currentVersion;
    }

    public Integer getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(Integer latestVersion) {
        this.latestVersion = latestVersion;
    }

    public Boolean getPreload() {
        return preload;
    }

    public void setPreload(Boolean preload) {
        this.preload = preload;
    }

    public ForeignCollection<ILPEProduct> getEProducts() {
        // Lazily assign an empty foreign collection when none was loaded
        if (eProducts == null) {
            try {
                // The DAO sets the field by its Java name, so this string must stay "eProducts";
                // the refresh then loads the matching rows from the database.
                ILPPersistenceManager.instance().getMandantConfigDao().assignEmptyForeignCollection(this, "eProducts");
                eProducts.refreshCollection();
            } catch (SQLException e) {
                // On failure the error is logged and a notice is shown, and the method can then
                // return null.
                logger.error("Could not create empty foreign collection for mandantConfig.eProducts", e);
                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
            }
        }

        return eProducts;
    }

    public void seteProducts(ForeignCollection<ILPEProduct> eProducts) {
        this.eProducts = eProducts;
    }

    public ILPMandant getMandant() {
        return mandant;
    }

    public void setMandant(ILPMandant mandant) {
        this.mandant = mandant;
    }

}
