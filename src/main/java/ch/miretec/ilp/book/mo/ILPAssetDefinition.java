/*
 * Maps one file of an asset product through ORMLite, identified by a unique file reference and
 * typed by a required asset type definition. getLocalFilePath resolves where the file lives on
 * disk: either the file reference inside the workspace file synch folder, or the type's local dir
 * template with placeholders filled from workspace folders and from the issue or course product
 * reached through the asset product. getCourseProduct prefers the course of the issue product and
 * falls back to the asset product's own course product.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * a ILPAssetDefinition is the terminal (leaf) of a hierarchy of an assetproduct
 * <ul>
 * <li>the fileReference is the unique Id of a file</li>
 * <li>the assetTypeDefinition specifies which type of file it is</li>
 * <li>the relativeFilePath specifies the folder of a file</li>
 * <li>contentLoaded signals if the content of the assetDefinition was already loaded in the database</li>
 * </ul>
 */
@DatabaseTable(tableName = "ZILPASSETDEFINITION")
public class ILPAssetDefinition extends ILPAbstractDefinition
{

    private static ILogger logger                         = ILPLogManager.getLogger(ILPAssetDefinition.class);

    /**
     * Column names, public so queries can refer to the same names as the mappings.
     */
    public final static String   ASSET_PRODUCT_FK_FIELD_NAME    = "ZASSETPRODUCT";
    public final static String   ASSET_TYPE_DEFINITION_FK_FIELD_NAME = "ZASSETTYPEDEFINITION";
    public final static String   FILE_REFERENCE_FIELD_NAME      = "ZFILEREFERENCE";
    public final static String   RELATIVE_FILEPATH_FIELD_NAME   = "ZFILEPATH";
    public final static String   FILE_SIZE_BYTES_FIELD_NAME     = "ZFILESIZEBYTES";
    public final static String   FILE_DATE_FIELD_NAME           = "ZFILEDATE";
    public final static String   MEDIA_TYPE_FIELD_NAME          = "ZMEDIATYPE";
    public final static String   IDENTIFIER_FIELD_NAME          = "ZIDENTIFIER";
    public final static String   STATUS_FIELD_NAME              = "ZSTATUS";
    public final static String   VARIANT_FIELD_NAME             = "ZVARIANT";
    public final static String   CONTENT_LOADED_FIELD_NAME      = "ZCONTENTLOADED";
    
    /*
     * Fields
     */
    @DatabaseField(columnName = FILE_REFERENCE_FIELD_NAME, canBeNull = false, index = true, unique = true)
    private String               fileReference;

    /**
     * Required by the column definition; the object cannot be saved while it is null.
     */
    @DatabaseField(columnName = RELATIVE_FILEPATH_FIELD_NAME, canBeNull = false)
    private String               relativeFilePath;

    /**
     * Nullable wrapper, so an unknown size stays null rather than 0.
     */
    @DatabaseField(columnName = FILE_SIZE_BYTES_FIELD_NAME)
    private Long                 fileSizeBytes;
    
    /**
     * identifier is not unique, several assets may share it
     */
    @DatabaseField(columnName = IDENTIFIER_FIELD_NAME, index=true)
    private String               identifier;

    @DatabaseField(columnName = STATUS_FIELD_NAME)
    private Integer              status;

    /**
     * Variant describes in free text a specific caracteristic maybe of an asset let's say "bis", "v2" or "factor 2"
     */
    @DatabaseField(columnName = VARIANT_FIELD_NAME)
    private String               variant;

    @DatabaseField(columnName = MEDIA_TYPE_FIELD_NAME)
    private String               mediaType;
    
    @DatabaseField(columnName = FILE_DATE_FIELD_NAME, canBeNull = true)
    private DateTime             fileDate;
    
    /**
     * Initialised to false so a new object satisfies the not-null column before anything has been
     * loaded.
     */
    @DatabaseField(columnName = CONTENT_LOADED_FIELD_NAME, canBeNull = false , index = true)
    private Boolean              contentLoaded=false;

    /**
     * Not lazily assigned, unlike the collections in ILPAnswer; getResources returns null until
     * ORMLite has loaded the object.
     */
    @ForeignCollectionField
    private ForeignCollection<ILPResource> resources;

    /**
     * Aggregations
     */
    @DatabaseField(columnName = ASSET_PRODUCT_FK_FIELD_NAME, canBeNull = false, index = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    private ILPAssetProduct      assetProduct;

    /**
     * Required; getLocalFilePath, isMediaEdit and isLocalFilePathEmpty all dereference it without
     * a null check.
     */
    @DatabaseField(columnName = ASSET_TYPE_DEFINITION_FK_FIELD_NAME, canBeNull = false, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    private ILPAssetTypeDefinition    assetTypeDefinition;

    public ILPAssetDefinition()
    {
        super();
    }

    /*
     * Accessors Fields
     */
    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public Integer getStatus()
    {
        return status;
    }

    public void setStatus(Integer status)
    {
        this.status = status;
    }
    
    public String getVariant()
    {
        return variant;
    }

    public void setVariant(String variant)
    {
        this.variant = variant;
    }

    public Long getFileSizeBytes()
    {
        return fileSizeBytes;
    }

    public void setFileSizeBytes(Long fileSizeBytes)
    {
        this.fileSizeBytes = fileSizeBytes;
    }

    public String getMediaType()
    {
        return mediaType;
    }

    public void setMediaType(String mediaType)
    {
        this.mediaType = mediaType;
    }

    public DateTime getFileDate()
    {
        return fileDate;
    }

    public void setFileDate(DateTime fileDate)
    {
        this.fileDate = fileDate;
    }

    public Boolean getContentLoaded()
    {
        return contentLoaded;
    }

    public void setContentLoaded(Boolean contentLoaded)
    {
        this.contentLoaded = contentLoaded;
    }

    /**
     * Accessors Aggregations
     */
    public ForeignCollection<ILPResource> getResources()
    {
        return resources;
    }

    public void setResources(ForeignCollection<ILPResource> value)
    {
        this.resources = value;
    }
    
    public ILPAssetProduct getAssetProduct()
    {
        return assetProduct;
    }

    public void setAssetProduct(ILPAssetProduct value)
    {
        this.assetProduct = value;
    }

    public ILPAssetTypeDefinition getAssetTypeDefinition()
    {
        return assetTypeDefinition;
    }

    public void setAssetTypeDefinition(ILPAssetTypeDefinition value)
    {
        this.assetTypeDefinition = value;
    }

    public String getRelativeFilePath()
    {
        return relativeFilePath;
    }

    public void setRelativeFilePath(String value)
    {
        this.relativeFilePath = value;
    }

    public String getFileReference()
    {
        return fileReference;
    }

    public void setFileReference(String value)
    {
        this.fileReference = value;
    }

    /**
     * getLocalFilePath returns the local file of the asset
     * <ul>
     * <li>if the assetTypeDefinition has no local dir, the file reference inside the workspace file synch folder</li>
     * <li>otherwise the local dir of the assetTypeDefinition with its placeholders replaced by the workspace folders,
     * the course and the issue values</li>
     * </ul>
     */
    public File getLocalFilePath()
    {
        // A null, empty or whitespace-only local dir selects the synch folder path.
        String localDir = getAssetTypeDefinition().getLocalDir();
        if (StringUtils.isBlank(localDir))
        {
            return new File(ILPBaseTypes.getWorkspaceFileSynchFolder(), getFileReference());
        }
        ILPCourseProduct courseProduct = getCourseProduct();
        ILPIssueProduct issueProduct = getIssueProduct();
        // For example a local dir of ${resourceSynch}/${courseId} with course identifier C1
        // becomes the absolute resource synch folder path followed by /C1.
        localDir = localDir.replace("${resourceSynch}", ILPBaseTypes.getWorkspaceResourceSynchFolder().getAbsolutePath())
                .replace("${mediaEdit}", ILPBaseTypes.getWorkspaceMediaEdit().getAbsolutePath());
        // Without a course product, the course placeholders stay literally in the path; the same
        // holds for the issue placeholders below.
        if (courseProduct!=null)
        {
            // String.replace throws NullPointerException if the course identifier or course
            // reference is null.
            localDir = localDir.replace("${courseId}", courseProduct.getCourseIdentifier())
                    .replace("${courseReference}", courseProduct.getCourseReference());
        }
        if (issueProduct!=null)
        {
            localDir = localDir.replace("${issueId}", issueProduct.getIssueIdentifier())
                    .replace("${issueReference}", issueProduct.getIssueReference());
        }
        // The file is only built, never checked for existence or created.
        return new File(localDir);
    }
    
    public boolean isMediaEdit()
    {
        // Exact, case-sensitive comparison against MEDIA-EDIT; a null identifier throws
        // NullPointerException.
        return getAssetTypeDefinition().getAssetTypeDefinitionIdentifier().equals("MEDIA-EDIT");
    }

    public boolean isLocalFilePathEmpty()
    {
        // Uses the same blank test as getLocalFilePath, so it is true exactly when that method
        // uses the synch folder.
        return StringUtils.isBlank(getAssetTypeDefinition().getLocalDir());
    }
        
    public ILPIssueProduct getIssueProduct()
    {
        // Relies on assetProduct being set, which the not-null foreign key requires for saved
        // rows.
        return getAssetProduct().getIssueProduct();
    }

    public ILPCourseProduct getCourseProduct()
    {
        // The issue's course product takes precedence; the asset product's own course product is
        // used only when there is no issue product.
        ILPIssueProduct issueProduct = getIssueProduct();
        if (issueProduct!=null)
        {
            return issueProduct.getCourseProduct();
        }
        return getAssetProduct().getCourseProduct();
    }

}
