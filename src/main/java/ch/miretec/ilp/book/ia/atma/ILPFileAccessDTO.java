/*
 * Adds to the basic file description the data needed to request a licensed file: the device
 * identifier, the license, the user and the product reference. Each definition-based constructor
 * takes the folder, reference, version and product reference from an asset, topic or exercise
 * definition, and takes the user from the given license. The license and user getters first pass
 * the stored object to ILPPersistenceManager for a refresh. As a result, asSwaggerDTO, which reads
 * both through those getters, triggers both refreshes on every call.
 */
package ch.miretec.ilp.book.ia.atma;

import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.atma.model.FileAccessDTO1;
import ch.miretec.ilp.book.mo.ILPAssetDefinition;
import ch.miretec.ilp.book.mo.ILPExerciseDefinition;
import ch.miretec.ilp.book.mo.ILPLicense;
import ch.miretec.ilp.book.mo.ILPTopicDefinition;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

public class ILPFileAccessDTO extends ILPBasicFileAccessDTO
{
    private static ILogger             logger           = ILPLogManager.getLogger(ILPFileAccessDTO.class);

    private String                     deviceIdentifier;
    private ILPLicense                  license;
    private String                     productReference;
    private ILPUser                     user;

    public ILPFileAccessDTO()
    {
        super();
    }

    public ILPFileAccessDTO(ILPAssetDefinition assetDefinition, ILPLicense license)
    {
        super();
        // The device identifier is taken from the settings once, at construction time.
        setDeviceIdentifier(ILPBaseSettingsHelper.instance().uniqueDeviceIdentifierMd5Hash());
        setLicense(license);
        // Unlike the basic DTO constructors, the folder comes from the definition's own local file
        // path.
        setLocalFolder(assetDefinition.getLocalFilePath().getAbsolutePath());
        setFileReference(assetDefinition.getFileReference());
        // The user is read from the license parameter, so the user and license stay consistent
        // when the object is built.
        setUser(license.getUser());
        setVersion(assetDefinition.getLatestVersion());

        // The product reference is reached through the definition's asset product and then its
        // EProduct.
        setProductReference(assetDefinition.getAssetProduct().getEProduct().getProductReference());
    }

    /**
     * Same sequence as the asset constructor, with the topic product supplying the product
     * reference.
     */
    public ILPFileAccessDTO(ILPTopicDefinition topicDef, ILPLicense license)
    {
        super();
        setDeviceIdentifier(ILPBaseSettingsHelper.instance().uniqueDeviceIdentifierMd5Hash());
        setLicense(license);
        setLocalFolder(topicDef.getLocalFilePath().getAbsolutePath());
        setFileReference(topicDef.getFileReference());
        setUser(license.getUser());
        setVersion(topicDef.getLatestVersion());

        setProductReference(topicDef.getTopicProduct().getEProduct().getProductReference());
    }

    /**
     * Same sequence again, with the exercise product supplying the product reference.
     */
    public ILPFileAccessDTO(ILPExerciseDefinition excerciseDef, ILPLicense license)
    {
        super();
        setDeviceIdentifier(ILPBaseSettingsHelper.instance().uniqueDeviceIdentifierMd5Hash());
        setLicense(license);
        setLocalFolder(excerciseDef.getLocalFilePath().getAbsolutePath());
        setFileReference(excerciseDef.getFileReference());
        setUser(license.getUser());
        setVersion(excerciseDef.getLatestVersion());

        setProductReference(excerciseDef.getExerciseProduct().getEProduct().getProductReference());
    }

    /**
     * Each call refreshes the license through the persistence manager before returning the same
     * object.
     */
    public ILPLicense getLicense()
    {
        ILPPersistenceManager.instance().refreshLicense(license);
        return license;
    }

    public void setLicense(ILPLicense license)
    {
        this.license = license;
    }

    /**
     * Each call refreshes the user through the persistence manager before returning the same
     * object.
     */
    public ILPUser getUser()
    {
        ILPPersistenceManager.instance().refreshUser(this.user);
        return user;
    }

    public void setUser(ILPUser user)
    {
        this.user = user;
    }

    public String getDeviceIdentifier()
    {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(String deviceIdentifier)
    {
        this.deviceIdentifier = deviceIdentifier;
    }

    public String getProductReference()
    {
        return productReference;
    }

    public void setProductReference(String productReference)
    {
        this.productReference = productReference;
    }

    /**
     * Extends the basic request with subject, license code, device identifier and product
     * reference. Because the user and license are read through their getters, both must be set, as
     * the definition constructors do.
     */
    public FileAccessDTO1 asSwaggerDTO(String atmaServiceCorrelationId)
    {
        FileAccessDTO1 fileAccessDTO = new FileAccessDTO1();

        fileAccessDTO.setDtoId(atmaServiceCorrelationId);
        fileAccessDTO.setFileReference(getFileReference());
        fileAccessDTO.setVersion(getVersion());
        fileAccessDTO.setAssetStage(ILPBaseSettingsHelper.instance().currentAssetStageType().toString());
        fileAccessDTO.setSubject(getUser().getSubject());
        fileAccessDTO.setLicenseCode(getLicense().getLicenseCode());
        fileAccessDTO.setDeviceIdentifier(getDeviceIdentifier());
        fileAccessDTO.setProductReference(getProductReference());

        return fileAccessDTO;
    }
}
