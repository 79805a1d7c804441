/*
 * Holds the outcome of one file-access response from the service. Each of its two constructors
 * copies the response's result state, code, localizable code, message and attributes into an
 * IADetailResult. When the response carries a file-access DTO, it also builds an
 * ILPBasicFileAccessDTO whose local folder lies under the workspace synch folder, and it keeps the
 * tokenized URL if that URL is non-empty. getLocalFileName later combines that URL with the DTO's
 * file reference to give the download target. The success flag and the error code are never set by
 * the constructors, only through their setters.
 */
package ch.miretec.ilp.book.ia.atma;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.atma.model.FileAccessBasicDetail1;
import ch.miretec.ilp.book.atma.model.FileAccessDetail1;
import ch.miretec.ilp.book.ia.IADetailResult;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class ILPAtmaDownloadResult
{
    private String                 errorCode;
    private boolean                sucessfullyDownloaded = false;
    /**
     * Built from the response's detail result; the localizable code is read from the detail object
     * itself rather than from the DetailResultResponse.
     */
    private IADetailResult              atmaDetailResult;
    private ILPBasicFileAccessDTO fileAccessDTO;
    private String                 tokenizedUrl;

    public ILPAtmaDownloadResult()
    {
        super();
    }

    /**
     * Without a file-access DTO in the response, fileAccessDTO stays null.
     */
    public ILPAtmaDownloadResult(FileAccessBasicDetail1 fileAccessBasicDetail)
    {
        atmaDetailResult = new IADetailResult(fileAccessBasicDetail.getDetailResultResponse().getResultState(),
                                                   fileAccessBasicDetail.getDetailResultResponse().getResultCode(),
                                                   fileAccessBasicDetail.getLocalizableCode(),
                                                   fileAccessBasicDetail.getDetailResultResponse().getResultMessage(),
                                                   fileAccessBasicDetail.getDetailResultResponse().getResultAttributes());

        if (fileAccessBasicDetail.getFileAccessBasicDto() != null)
        {
            // The local folder is the absolute path of synch folder plus file reference, with a
            // trailing "/" added, e.g. reference "ref1" gives "<synch>/ref1/". It reads the
            // reference back through getFileAccessDTO, so setFileReference has to run before it.
            fileAccessDTO = new ILPBasicFileAccessDTO();
            fileAccessDTO.setFileReference(fileAccessBasicDetail.getFileAccessBasicDto().getFileReference());
            fileAccessDTO.setVersion(fileAccessBasicDetail.getFileAccessBasicDto().getVersion());
            // The local folder is based on the workspace synch folder
            fileAccessDTO
                    .setLocalFolder(new File(ILPBaseTypes.getWorkspaceFileSynchFolder(), getFileAccessDTO().getFileReference()).getAbsolutePath()
                            + "/");
        }

        // A null or empty URL leaves tokenizedUrl null, which is the value getLocalFileName checks
        // for.
        if (StringUtils.isNotEmpty(fileAccessBasicDetail.getFilePathTokenUrl()))
        {
            tokenizedUrl = fileAccessBasicDetail.getFilePathTokenUrl();
        }
    }

    /**
     * Same mapping as the basic variant, but it reads the response's full FileAccessDto and copies
     * only its reference and version.
     */
    public ILPAtmaDownloadResult(FileAccessDetail1 fileAccessDetail)
    {
        this.atmaDetailResult = new IADetailResult(fileAccessDetail.getDetailResultResponse().getResultState(),
                                                        fileAccessDetail.getDetailResultResponse().getResultCode(),
                                                        fileAccessDetail.getLocalizableCode(),
                                                        fileAccessDetail.getDetailResultResponse().getResultMessage(),
                                                        fileAccessDetail.getDetailResultResponse().getResultAttributes());

        if (fileAccessDetail.getFileAccessDto() != null)
        {
            this.fileAccessDTO = new ILPBasicFileAccessDTO();
            this.fileAccessDTO.setFileReference(fileAccessDetail.getFileAccessDto().getFileReference());
            this.fileAccessDTO.setVersion(fileAccessDetail.getFileAccessDto().getVersion());
            // The local folder is based on the workspace synch folder
            this.fileAccessDTO
                    .setLocalFolder(new File(ILPBaseTypes.getWorkspaceFileSynchFolder(), getFileAccessDTO().getFileReference()).getAbsolutePath()
                            + "/");
        }

        if (StringUtils.isNotEmpty(fileAccessDetail.getFilePathTokenUrl()))
        {
            this.tokenizedUrl = fileAccessDetail.getFilePathTokenUrl();
        }
    }

    /**
     * Result is synch folder / file reference / file name, where the file name comes from the
     * tokenized URL. When a URL is present, fileAccessDTO must be set, because its file reference
     * forms the middle path segment.
     */
    public File getLocalFileName()
    {
        if (tokenizedUrl == null)
        {
            // Without a tokenized URL a non existing placeholder path is used
            return new File("placeholder");
        }
        // Keeps the part after the last slash before any query. With no slash, lastIndexOf gives -1
        // and the whole path is kept. Example: "a/b/book.zip?x=1" gives "book.zip".
        String urlPath = StringUtils.substringBefore(tokenizedUrl, "?");
        String lastPathPart = urlPath.substring(urlPath.lastIndexOf("/") + 1, urlPath.length());

        // StringHelper.removeURLParams is deprecated, and the annotation silences that warning for
        // this one local variable.
        @SuppressWarnings("deprecation")
        String fileNameWithoutParams = StringHelper.removeURLParams(lastPathPart);

        // This is the same folder the constructors store as localFolder, so the downloaded file
        // lands inside that folder.
        return new File(ILPBaseTypes.getWorkspaceFileSynchFolder(), fileAccessDTO.getFileReference() + "/" + fileNameWithoutParams);
    }

    public IADetailResult getAtmaDetailResult()
    {
        return atmaDetailResult;
    }

    public void setAtmaDetailResult(IADetailResult atmaDetailResult)
    {
        this.atmaDetailResult = atmaDetailResult;
    }

    public ILPBasicFileAccessDTO getFileAccessDTO()
    {
        return fileAccessDTO;
    }

    public void setFileAccessDTO(ILPBasicFileAccessDTO fileAccessDTO)
    {
        this.fileAccessDTO = fileAccessDTO;
    }

    public String getTokenizedUrl()
    {
        return tokenizedUrl;
    }

    public void setTokenizedUrl(String tokenizedUrl)
    {
        this.tokenizedUrl = tokenizedUrl;
    }

    /**
     * Starts false and changes only through the setter.
     */
    public boolean isSucessfullyDownloaded()
    {
        return sucessfullyDownloaded;
    }

    public void setSucessfullyDownloaded(boolean sucessfullyDownloaded)
    {
        this.sucessfullyDownloaded = sucessfullyDownloaded;
    }

    /**
     * Not filled by either constructor and not part of toString.
     */
    public String getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(String errorCode)
    {
        this.errorCode = errorCode;
    }

    @Override
    public String toString()
    {
        return "ILPAtmaDownloadResult [atmaDetailResult=" + atmaDetailResult + ", fileAccessDTO=" + fileAccessDTO + ", tokenizedUrl="
                + tokenizedUrl + ", sucessfullyDownloaded=" + sucessfullyDownloaded + "]";
    }

    /**
     * Treats both null and "" as having no URL.
     */
    public boolean hasTokenizedUrl()
    {
        return StringUtils.isNotEmpty(getTokenizedUrl());
    }
}
