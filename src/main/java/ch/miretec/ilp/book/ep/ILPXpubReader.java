/*
 * Downloads a packaged exercise archive from a URL into a temporary file, unzips it into a
 * temporary folder, and imports the items listed in its content.opf manifest. Control runs from
 * importXpub through grabURL_intoFile and continueWithUnzipXPub to readAndParse, which first finds
 * content.opf through META-INF/container.xml. Manifest items flagged as exercise XML go to the
 * question importer; every other item is stored or updated as a database resource, decrypted when
 * an encrypter is available. The init method must run before importXpub, because the issue and the
 * exercise definition are dereferenced during download and import. The zipFolder field links the
 * unzip step to resource lookup and to the final cleanup.
 */
package ch.miretec.ilp.book.ep;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.NSMutableData;
import ch.miretec.ilp.base.gdata.GDataXMLAttribute;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.GDataXMLException;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.base.he.UnZip;
import ch.miretec.ilp.book.he.HttpDownloadUtility;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.mo.ILPExerciseDefinition;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.syn.im.ILPExerciseQuestionImporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class ILPXpubReader {
    public static final String CONTAINER_XML_PATH = "META-INF/container.xml";
    public static final String FILE_NAME_CONTENT_OPF = "content.opf";
    public static final String XML_ELEMENT_NAME_CONTENT_OPF_MANIFEST = "manifest";
    /**
     * Shared by all instances; used for debug, warning and error output throughout the import.
     */
    public static ILogger logger = ILPLogManager.getLogger(ILPXpubReader.class);

    /**
     * Name prefixes of the temporary unpack folders and download files, so cleanup can find them
     * in the temp directory by prefix.
     */
    public final String UNPACK_FILE_PREFIX = "~unpack";
    public final String DOWNLOAD_FILE_PREFIX = "~download";

    private ILPIssueDef issueDef;
    private URL url;
    private ILPProgressIndicator progressDelegate;
    /**
     * Last value passed to setProgress, kept alongside the value forwarded to the delegate.
     */
    private float progress;
    private HttpDownloadUtility downloadUtility = new HttpDownloadUtility();

    /**
     * Set by continueWithUnzipXPub; readAndParse resolves resource files against it, and
     * importXpub removes it afterwards.
     */
    private File zipFolder;
    private ILPExerciseDefinition exerciseDefinition;
    /**
     * Zero means not yet known; see getDownloadTimeoutSecs.
     */
    private int downloadTimeoutSecs;

    /**
     * When set by the constructor, container.xml and content.opf are decrypted before parsing;
     * otherwise getDesEncrypter creates one later for item data only.
     */
    private DESEncrypter desEncrypter;

    public ILPXpubReader() {
        super();
    }

    public ILPXpubReader(DESEncrypter desEncrypter) {
        super();
        this.desEncrypter = desEncrypter;
    }

    /**
     * Stores the issue, the progress delegate and the exercise definition that the import needs;
     * call this before importXpub.
     */
    public void initWithIssueDef_progress_readerDelegate_progressDelegate_addPageNavigation_accessPathStrategy_firstSectionNumber(ILPIssueDef issueDef, ILPProgressIndicator progressDelegate, ILPExerciseDefinition exerciseDefinition) {
        this.issueDef = issueDef;
        this.progressDelegate = progressDelegate;
        this.exerciseDefinition = exerciseDefinition;
    }

    /**
     * Keeps the value and forwards it to the progress delegate, if one is set.
     */
    public void setProgress(float p) {
        progress = p;
        if (progressDelegate != null) {
            progressDelegate.setProgress(progress);
        }
    }

    private void setActivity(String activity) {
        if (progressDelegate != null)
            progressDelegate.setActivity(activity);
    }

    /**
     * Public interface
     * 
     * @param url URL to download the xpub from
     */
    public void importXpub(URL url) {
        // Kept so that later steps can log the source URL, with its parameters removed, when the
        // download turns out unusable.
        this.url = url;

        // Builds a fresh path such as ~download.<microseconds>.0f inside the temp directory; the
        // download step writes the archive there.
        String tmpFilePath = createTmpFilePathWithPrefix(DOWNLOAD_FILE_PREFIX);

        // The URL is logged without its parameters, which may carry credentials or tokens.
        if (ILPBaseRegistry.instance().isDebugMode()) {
            logger.debug(String.format(Locale.ENGLISH, "Downloading xpub from %s into %s", StringHelper.removeURLParams(url), tmpFilePath));
        }
        try {
            grabURL_intoFile(url, tmpFilePath);
        } catch (Throwable e) {
            logger.fatal("Error grabbing xpub: " + StringHelper.removeURLParams(url), e);
            ILPBaseRegistry.instance().getViewHelper().alertNoticeCode("message.epub.fileContentError");
        } finally {
            // Runs on success and on failure and removes every download file and unpack folder
            // whose name starts with the prefixes, including leftovers from earlier runs.
            cleanupTmpFilesWithPrefix(DOWNLOAD_FILE_PREFIX);
            cleanupTmpFilesWithPrefix(UNPACK_FILE_PREFIX);
            if (zipFolder != null) {
                deleteGeneratedFolder(zipFolder);

            }
        }
    }

    /**
     * Unzips the archive at zipPath into a new unpack folder and passes that folder to
     * readAndParse; every failure is logged and ends the method without an exception.
     */
    public void continueWithUnzipXPub(String zipPath) {
        setActivity(LocalizedString.getInstance().lookup("label.progress.installing") + " " + issueDef.getIssueProduct().getTitle());

        // A missing file, or one under 100 bytes, is taken as a failed download and skipped before
        // any folder is created.
        if (!FileHelper.fileExistsAtPath(zipPath) || (FileUtils.sizeOf(new File(zipPath)) < 100)) {
            logger.warn("Could not download file: " + StringHelper.removeURLParams(url));
            return;
        }
        setProgress(0f);

        // The unpack folder gets its own timestamped name, and zipFolder remembers it so it can be
        // deleted later.
        String unzipTmpDirPath = createTmpFilePathWithPrefix(UNPACK_FILE_PREFIX);
        zipFolder = new File(unzipTmpDirPath);
        zipFolder.mkdir();

        if (ILPBaseRegistry.instance().isDebugMode()) {
            logger.debug(String.format(Locale.ENGLISH, "Unzipping epub %s into %s", zipPath, unzipTmpDirPath));
        }

        new UnZip();
        try {
            UnZip.unzip(new File(zipPath), new File(unzipTmpDirPath));
        } catch (IOException e2) {
            // When unzipping fails, the file is read as text to tell a server reply starting with
            // "Unauthorized" apart from a corrupt archive, and the two cases are logged
            // differently.
            String message;
            try {
                message = FileHelper.contentsOfFile(new File(zipPath));
            } catch (IOException e1) {
                logger.warn(String.format(Locale.ENGLISH, "Could not read File: %s in Folder: %s. Exception: %s", zipPath, unzipTmpDirPath, e2.getMessage()));
                return;
            }
            if (message.startsWith("Unauthorized")) {
                logger.warn(String.format(Locale.ENGLISH, "Unauthorized while downloading file: %s", zipPath));
            } else {
                logger.error(String.format(Locale.ENGLISH, "Could not unzip File: %s in Folder: %s. Exception: %s", zipPath, unzipTmpDirPath, e2.getMessage()));
            }
            return;
        } finally {
            // Delete the zip-File
            cleanupTmpFilesWithPrefix(DOWNLOAD_FILE_PREFIX);
        }

        // Read from the directory
        try {
            readAndParse(unzipTmpDirPath);
        } catch (Exception e) {
            logger.error("Could not read or parse. ", e);
        }
    }

    /**
     * Locates content.opf, optionally decrypts it, then walks every manifest element under the
     * package root; a missing content.opf raises FileNotFoundException, while a failure on a
     * single item is logged and the loop moves on.
     */
    public void readAndParse(String directory) throws FileNotFoundException {
        File opfFile = getContentOpfLocationFromContainer(new File(directory));
        if (opfFile == null) {
            logger.error("Could not get content_opf.file");
            throw new FileNotFoundException();
        }

        try {
            // A failed decryption is only logged, and parsing continues on the file as it stands.
            if (desEncrypter != null) {
                try {
                    desEncrypter.decrypt(opfFile);
                } catch (Exception e) {
                    logger.error("Cannot decrypt content.opf File", e);
                }
            }
            GDataXMLDocument opfDoc = new GDataXMLDocument(opfFile);
            GDataXMLElement rootNode = opfDoc.getRootElement();
            List<GDataXMLElement> nodes1 = rootNode.children();
            // getDesEncrypter creates an asset encrypter if none was given, so the importer and
            // resource data below always receive one.
            ILPExerciseQuestionImporter importer = new ILPExerciseQuestionImporter(getDesEncrypter());
            // Navigate to <manifest>
            for (GDataXMLElement node1 : nodes1) {
                if (node1.getName().equals(XML_ELEMENT_NAME_CONTENT_OPF_MANIFEST)) {
                    GDataXMLElement manifestNode = node1;
                    List<GDataXMLElement> manifestNodeChildren = manifestNode.children();
                    // Iterate manifest-/item nodes
                    for (GDataXMLElement itemNode : manifestNodeChildren) {

                        GDataXMLAttribute property = itemNode.attributeForName("properties");
                        // Reads media-type, falls back to the media-Type spelling, and uses an
                        // empty string when neither attribute is present.
                        String mediaType = itemNode.attributeForName_defaultValue("media-type", itemNode.attributeForName_defaultValue("media-Type", ""));
                        // Only items whose properties equal exercise and whose media type is
                        // text/xml count as exercise files; everything else, images included, is
                        // handled as a resource.
                        if (property != null && property.getValue().equals("exercise") && mediaType.equals("text/xml")) {
                            GDataXMLAttribute attr = itemNode.attributeForName("href");
                            File xmlFile = new File(directory, attr.getValue());
                            try {
                                // Questions are imported into the exercise group of this exercise
                                // definition's product, read from the file URL of the unpacked
                                // item.
                                importer.importExercisesQuestionsOfIssue_exerciseGroup_from(this.exerciseDefinition, this.issueDef, exerciseDefinition.getExerciseProduct().getExerciseGroup(), xmlFile.toURI().toURL());
                            } catch (Exception e) {
                                logger.error("Could not parse XML file: " + xmlFile, e);
                            }
                        } else {
                            GDataXMLAttribute attr = itemNode.attributeForName("href");
                            // Resource paths are resolved against zipFolder, not against the
                            // directory argument, so continueWithUnzipXPub must have set zipFolder
                            // first.
                            File resourceAbsoluteFile = new File(zipFolder.getAbsoluteFile(), attr.getValue());
                            String href = attr.getValue();
                            try {
                                // An existing resource with the same href for this issue is
                                // reused; otherwise a new database-located resource is created at
                                // once, so a second import updates rows rather than adding new
                                // ones.
                                ILPResource resource = ILPCourseManager.instance().fetchResourceWithHRef_issue(href, this.issueDef);

                                if (resource == null) {
                                    resource = new ILPResource(ILPResource.ResourceLocation.RESOURCE_LOCATION_DATABASE);
                                    resource.setIssue(this.issueDef);
                                    resource.setExerciseDefinition(this.exerciseDefinition);
                                    resource.setHref(href);
                                    ILPPersistenceManager.instance().getResourceDao().create(resource);
                                }
                                // The identifier becomes the href, and the MIME type is derived
                                // from the file name, for example image.png from its extension.
                                resource.setIdentifier(href);
                                resource.setMediaType(ConverterUtil.mimeTypeForFilename(resourceAbsoluteFile.getAbsolutePath()));
                                NSMutableData data = NSMutableData.dataWithContentsOfFile(resourceAbsoluteFile.getAbsolutePath());
                                // If decryption fails, the raw file bytes are kept and stored
                                // unchanged.
                                if (getDesEncrypter() != null) {
                                    try {
                                        data.setData(getDesEncrypter().decryptBytes(data.getData()));
                                    } catch (Exception e) {
                                        logger.warn("Could not decrypt image of exercise: " + resourceAbsoluteFile.getAbsolutePath() + " load without encryption.");
                                    }
                                }
                                resource.setData(data);
                                ILPPersistenceManager.instance().getResourceDao().update(resource);
                            } catch (Exception e) {
                                logger.error("Could not import file: " + resourceAbsoluteFile, e);
                            }
                        }
                    }
                }
            }
        } catch (GDataXMLException e) {
            logger.error(e);
        }
    }

    /**
     * Parses container.xml and scans the attributes of every grandchild of its root; the first
     * full-path containing content.opf, such as OEBPS/content.opf, is resolved against the unpack
     * folder. A missing container.xml, or a parse error, returns null.
     */
    private File getContentOpfLocationFromContainer(File containerRoot) {
        try {
            // Navigate to <container/rootFiles/ rootFile>
            File containerFile = new File(containerRoot, CONTAINER_XML_PATH);
            if (!containerFile.exists()) {
                logger.error(CONTAINER_XML_PATH + " does not exist, seems not a valid xpub");
                return null;
            }
            if (desEncrypter != null) {
                try {
                    desEncrypter.decrypt(containerFile);
                } catch (Exception e) {
                    logger.error("Cannot decrypt container.xml File", e);
                }
            }
            GDataXMLDocument containerDoc = new GDataXMLDocument(containerFile);
            GDataXMLElement rootNode = containerDoc.getRootElement();
            List<GDataXMLElement> nodes0 = rootNode.children();
            // Iterate containerNodes
            for (GDataXMLElement node0 : nodes0) {
                // Iterate <rootFiles>
                for (GDataXMLElement node1 : node0.children()) {
                    // Iterate <rootFile>
                    for (GDataXMLAttribute attr : node1.getAttributes()) {
                        if (attr.getName().equals("full-path")) {
                            // The check uses contains, so any path that includes content.opf in
                            // its name matches.
                            if (attr.getValue().contains(FILE_NAME_CONTENT_OPF)) {
                                return new File(containerRoot, attr.getValue());
                            }
                        }
                    }
                }
            }
        } catch (GDataXMLException e) {
            logger.error("Could not get content_opf.file", e);
        }
        return null;
    }

    /**
     * Downloads xpub from URL to local filesystem, then initiates unzipping
     * 
     * @param fileURL HTTP URL of xpub file
     * @param saveDir path of the file to save the download to
     */
    public void grabURL_intoFile(URL fileURL, String saveDir) {
        // The activity label uses the title of the issue's EProduct, while the installing label in
        // continueWithUnzipXPub uses the issue product's title.
        setActivity(String.format(Locale.ENGLISH, "%s %s", LocalizedString.getInstance().lookup("label.progress.loading"), issueDef.getEProduct().getTitle()));
        setProgress(0f);
        try {
            // A download IOException is only logged; continueWithUnzipXPub then skips the work
            // because the file is missing or too small.
            downloadUtility.downloadFile(fileURL, saveDir, this.progressDelegate, getDownloadTimeoutSecs());
        } catch (IOException e) {
            logger.error("Failed to download file: " + StringHelper.removeURLParams(fileURL) + " Exception: " + StringHelper.removeURLParams(e.getMessage()));
        }
        setProgress(0f);

        continueWithUnzipXPub(saveDir);
    }

    /**
     * Deletes each entry in the download temp directory whose name starts with the prefix; folders
     * are removed recursively, with deleteQuietly as a second try.
     */
    public void cleanupTmpFilesWithPrefix(final String prefix) {
        String libraryTmpDir = getDownloadTmpDirectory();
        File dir = new File(libraryTmpDir);
        File[] list = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String fileName) {
                return fileName.startsWith(prefix);
            }
        });
        // listFiles returns null when the temp directory does not exist or cannot be read, and
        // then nothing is deleted.
        if (list != null) {
            for (File entry : list) {
                if (entry.isDirectory()) {
                    try {
                        FileUtils.deleteDirectory(entry);
                    } catch (IOException e) {
                        if (!FileUtils.deleteQuietly(entry)) {
                            logger.error(String.format(Locale.ENGLISH, "Cannot remove directory: %s. Reason: %s", entry.getAbsoluteFile(), e.getMessage()));
                        }
                    }
                } else {
                    if (!entry.delete()) {
                        logger.error(String.format(Locale.ENGLISH, "Cannot remove file: %s.", entry.getAbsoluteFile()));
                    }
                }
            }
        }

    }

    /**
     * Creates a temporary file path based on prefix
     * 
     * @param prefixString prefix of the file name
     * @return An absolute file path
     */
    public String createTmpFilePathWithPrefix(String prefixString) {
        // Milliseconds are multiplied by 1000, so a clock value of 1500 ms gives
        // ~unpack.1500000.0f, where .0f is a literal part of the format string.
        long microsecondsSince1970 = new Date().getTime() * 1000;

        String tmpPath = getDownloadTmpDirectory();
        return StringHelper.stringByAppendingPathComponent(tmpPath, String.format(Locale.ENGLISH, "%s.%d.0f", prefixString, microsecondsSince1970));
    }

    /**
     * On Android, temporary files go to a tmp folder below the registry's working directory; on
     * other systems, to the system temp directory.
     */
    private String getDownloadTmpDirectory() {
        String tmpPath;
        if (SystemHelper.isAndroidSystem()) {
            tmpPath = StringHelper.stringByAppendingPathComponent(ILPBaseRegistry.instance().getWorkingDirectory(), "/tmp/");
        } else {
            tmpPath = SystemHelper.tmpDirectory();
        }
        return tmpPath;
    }

    private void deleteGeneratedFolder(File folder) {
        if (folder.isDirectory()) {
            folder.delete();
        }
    }

    /**
     * Created on first use and then cached for later calls.
     */
    private DESEncrypter getDesEncrypter() {
        if (this.desEncrypter == null) {
            this.desEncrypter = ILPBaseTypes.createAssetEncrypter();
        }
        return this.desEncrypter;
    }

    /**
     * A nonzero value, set earlier or computed earlier, is returned as is; otherwise it is
     * computed from the exercise definition's file size. With no file size, 0 is returned and the
     * calculation is tried again on the next call.
     */
    public int getDownloadTimeoutSecs() {
        if (downloadTimeoutSecs == 0) {
            if (this.exerciseDefinition.getFileSizeBytes() != null) {
                downloadTimeoutSecs = ILPBaseSettingsHelper.instance().calculateDownloadTimeoutSecsForFileSize(this.exerciseDefinition.getFileSizeBytes().longValue());
            }
        }
        return downloadTimeoutSecs;
    }

    public void setDownloadTimeoutSecs(int downloadTimeoutSecs) {
        this.downloadTimeoutSecs = downloadTimeoutSecs;
    }
}
