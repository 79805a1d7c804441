/*
 * Describes one downloadable file by its file reference, version and local folder. Most
 * constructors derive these three values from a model object. Some take them from the object's own
 * config fields, others through its image zip descriptor. For every model-based constructor, the
 * local folder is the absolute path of the file reference inside the workspace synch folder, with
 * no trailing slash. asSwaggerBasicDTO turns the values into the service request model.
 */
package ch.miretec.ilp.book.ia.atma;

import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.book.atma.model.FileAccessBasicDTO1;
import ch.miretec.ilp.book.mo.ILPAgent;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPEnvironmentConfig;
import ch.miretec.ilp.book.mo.ILPIdentityProvider;
import ch.miretec.ilp.book.mo.ILPMandant;
import ch.miretec.ilp.book.mo.ILPMandantConfig;
import ch.miretec.ilp.book.mo.ILPOrderSystem;

import java.io.File;

public class ILPBasicFileAccessDTO
{
    private String fileReference;
    private int version;
    private String localFolder;

    public ILPBasicFileAccessDTO()
    {
        super();
    }

    /**
     * Stores the three values exactly as given, with no derivation from the synch folder.
     */
    public ILPBasicFileAccessDTO(String fileReference, int version, String localFolder)
    {
        super();
        this.fileReference = fileReference;
        this.version = version;
        this.localFolder = localFolder;
    }

    /**
     * The version is the config's latest version; the folder is built from the same file
     * reference.
     */
    public ILPBasicFileAccessDTO(ILPEnvironmentConfig environmentConfig)
    {
        super();
        this.fileReference = environmentConfig.getFileReference();
        this.version = environmentConfig.getLatestVersion();
        this.localFolder = new File(ILPBaseTypes.getWorkspaceFileSynchFolder(), environmentConfig.getFileReference()).getAbsolutePath();

    }

    /**
     * Reference and version both come from the mandant's image zip descriptor; agent, order system
     * and identity provider follow the same pattern.
     */
    public ILPBasicFileAccessDTO(ILPMandant mandant)
    {
        super();
        this.fileReference = mandant.getImageZipDescriptor().getImageZipFileReference();
        this.version = mandant.getImageZipDescriptor().getImagesZipLatestVersion();
        this.localFolder = new File(ILPBaseTypes.getWorkspaceFileSynchFolder(), mandant.getImageZipDescriptor().getImageZipFileReference())
                .getAbsolutePath();
    }

    public ILPBasicFileAccessDTO(ILPAgent agent)
    {
        super();
        this.fileReference = agent.getImageZipDescriptor().getImageZipFileReference();
        this.version = agent.getImageZipDescriptor().getImagesZipLatestVersion();
        this.localFolder = new File(ILPBaseTypes.getWorkspaceFileSynchFolder(), agent.getImageZipDescriptor().getImageZipFileReference())
                .getAbsolutePath();
    }

    public ILPBasicFileAccessDTO(ILPMandantConfig mandantConfig)
    {
        super();
        this.fileReference = mandantConfig.getFileReference();
        this.version = mandantConfig.getLatestVersion();
        this.localFolder = new File(ILPBaseTypes.getWorkspaceFileSynchFolder(), mandantConfig.getFileReference()).getAbsolutePath();
    }

    /**
     * The folder is built from the field just assigned, which is the course product's config file
     * reference.
     */
    public ILPBasicFileAccessDTO(ILPCourseProduct courseProduct)
    {
        super();
        this.fileReference = courseProduct.getCourseConfigFileReference();
        this.version = courseProduct.getConfigLatestVersion();
        this.localFolder = new File(ILPBaseTypes.getWorkspaceFileSynchFolder(), this.fileReference).getAbsolutePath();
    }

    public ILPBasicFileAccessDTO(ILPOrderSystem orderSystem)
    {
        super();
        this.fileReference = orderSystem.getImageZipDescriptor().getImageZipFileReference();
        this.version = orderSystem.getImageZipDescriptor().getImagesZipLatestVersion();
        this.localFolder = new File(ILPBaseTypes.getWorkspaceFileSynchFolder(), this.fileReference).getAbsolutePath();
    }

    public ILPBasicFileAccessDTO(ILPIdentityProvider identityProvider)
    {
        super();
        this.fileReference = identityProvider.getImageZipDescriptor().getImageZipFileReference();
        this.version = identityProvider.getImageZipDescriptor().getImagesZipLatestVersion();
        this.localFolder = new File(ILPBaseTypes.getWorkspaceFileSynchFolder(), this.fileReference).getAbsolutePath();
    }

    public String getFileReference()
    {
        return fileReference;
    }

    /**
     * The parameter name and the toString labels differ from the field names: fileReference prints
     * as relativeFilePath and localFolder as localPath.
     */
    public void setFileReference(String relativeFilePath)
    {
        this.fileReference = relativeFilePath;
    }

    public int getVersion()
    {
        return version;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    public String getLocalFolder()
    {
        return localFolder;
    }

    public void setLocalFolder(String localPath)
    {
        this.localFolder = localPath;
    }

    /**
     * The correlation id goes into dtoId. The local folder is not sent.
     */
    public FileAccessBasicDTO1 asSwaggerBasicDTO(String atmaServiceCorrelationId)
    {

        FileAccessBasicDTO1 basicDto = new FileAccessBasicDTO1();
        basicDto.setDtoId(atmaServiceCorrelationId);
        basicDto.setFileReference(this.getFileReference());
        basicDto.setVersion(this.getVersion());
        // The asset stage is read from the settings when this method is called, not when the DTO
        // was built, so it reflects the stage current at that moment.
        basicDto.setAssetStage(ILPBaseSettingsHelper.instance().currentAssetStageType().toString());

        return basicDto;
    }

    @Override
    public String toString()
    {
        return "ILPBasicFileAccessDTO [relativeFilePath=" + fileReference + ", version=" + version + ", localPath=" + localFolder + "]";
    }
}
