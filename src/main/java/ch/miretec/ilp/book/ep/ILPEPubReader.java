/*
 * Imports a packaged e-book into the course database as resources and topics, reporting progress
 * and outcome to delegates. importEPub downloads the book to a temporary file and
 * continueWithUnzipEPub unpacks it. Each later stage parses its file in a freshly initialised
 * child reader, whose handleDocument routes by root element to the container, OPF or toc handler.
 * The OPF stage stores manifest files as resources and spine entries as ordered topics, and the
 * toc stage builds the topic tree with levels, access paths, aliases and classifications. Database
 * writes of each stage run in a transaction while holding the shared connection source's lock.
 */
package ch.miretec.ilp.book.ep;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.ex.DataException;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.fo.NSError;
import ch.miretec.ilp.base.fo.NSMutableData;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.gdata.AbstractXMLDOMParser;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.XMLHelper;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.HTMLUtils;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.base.he.UnZip;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.he.HttpDownloadUtility;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopicDefinition;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Namespace;
import org.joda.time.DateTime;

/**
 * Relies on the inherited fields file (the document being parsed) and baseDir (the unpacked book
 * folder). The path checks and relative lookups below resolve against them.
 */
public class ILPEPubReader extends AbstractXMLDOMParser {

	private static ILogger logger = ILPLogManager.getLogger(ILPEPubReader.class);

	/**
	 * Attribute name under which the toc carries aspect classifications;
	 * importTopicClassifications builds the same "classificationType_<code>" names for every
	 * classification type.
	 */
	public static String TOC_CLASSIFICATION_ASPECT = "classificationType_" + ILPClassification.ClassificationType.CLASSIFICATION_TYPE_ASPECT.getCode();

	/**
	 * Source of the download, kept for log messages in the steps after the download.
	 */
	private URL url;
	private ILPIssueDef issueDef;
	private ILPTopicDefinition topicDefinition;
	private boolean addPageNavigation;
	/**
	 * Set to null by both init methods and refilled with the current issue in postProcessEBook, so
	 * it stays null until post-processing runs.
	 */
	private List<ILPIssueDef> importedIssues = new ArrayList<ILPIssueDef>();
	/**
	 * Receives start, failure, post-process and finish callbacks; several calls dereference it
	 * without a null check, so an import needs a delegate.
	 */
	private ILPEPubReaderDelegate readerDelegate;
	private HttpDownloadUtility downloadUtility = new HttpDownloadUtility();
	/**
	 * Zero means not yet known; getDownloadTimeoutSecs then derives it from the topic definition's
	 * file size.
	 */
	private int downloadTimeoutSecs;
	/**
	 * Toc file found in the manifest (NCX for EPUB2, nav document for EPUB3); null means the spine
	 * order alone defines the book.
	 */
	private File ncxTocFilename;
	/**
	 * Unpack folder of this import, removed after parsing; null until unzipping starts.
	 */
	private File zipFolder;
	private AccessPathExtractionStrategy accessPathStrategy;
	/**
	 * Number given to the first top-level section; the toc walk starts one below it because it
	 * pre-increments.
	 */
	private int firstSectionNumber;
	private ILPProgressIndicator progressDelegate;
	/**
	 * Last topic placed by the toc walk, shared across recursive calls so GENERATE_NUMBERS can
	 * number each topic from the one before.
	 */
	private ILPTopic previousTopic;
	/**
	 * Read from the OPF package version attribute (default 2.0) and passed on to child readers; 0
	 * means not yet known, which makes isEPUB2 and isEPUB3 warn and return false.
	 */
	private float epubVersion;
	/**
	 * Running progress from 0 to about 0.9; the two OPF loops add fixed steps to it.
	 */
	private float progress;
	/**
	 * Directory of the OPF file; manifest hrefs are resolved against it.
	 */
	private String opfBaseDir;
	/**
	 * Created lazily by getDesEncrypter and reused for every decryption done by this instance.
	 */
	private DESEncrypter desEncrypter;
	/**
	 * Loaded once from META-INF/encryption.xml for EPUB3 resource decryption; null until the first
	 * such resource is read.
	 */
	private Map<String, String> encryptionMap;
	/**
	 * Namespace URIs bound to the XPath prefixes used by the queries below.
	 */
	public static String NAMESPACE_XHTML = "http://www.w3.org/1999/xhtml";
	public static String NAMESPACE_EPUB3_NCX = "http://www.idpf.org/2007/ops";
	public static String NAMESPACE_EPUB2_NCX = "http://www.daisy.org/z3986/2005/ncx/";
	public static String NAMESPACE_EPUB_OPENDOCUMENT = "urn:oasis:names:tc:opendocument:xmlns:container";
	public static String NAMESPACE_EPUB_DCTERMS = "http://purl.org/dc/terms/";
	public static String NAMESPACE_EPUB_CALIBRE = "http://calibre.kovidgoyal.net/2009/metadata";
	public static String NAMESPACE_XML_ENCRYPTION = "http://www.w3.org/2001/04/xmlenc#";
	public static String NAMESPACE_EPUB_ILP = "http://miretec.ch/schemas/2016/ilp";
	public static String NAMESPACE_EPUB_DC = "http://purl.org/dc/elements/1.1/";
	public static String NAMESPACE_EPUB_OPF = "http://www.idpf.org/2007/opf";
	/**
	 * Media type that marks the NCX toc item in EPUB2; in EPUB3 the toc item needs media type
	 * OPF_MEDIA_TYPE_NCX_EPUB3 and properties equal to OPF_PROPERTIES_NCX_EPUB3.
	 */
	public static String OPF_MEDIA_TYPE_NCX = "application/x-dtbncx+xml";
	public static  String OPF_MEDIA_TYPE_NCX_EPUB3 = "application/xhtml+xml";
	public static String OPF_PROPERTIES_NCX_EPUB3 = "nav";
	/**
	 * Text of the package's dc:identifier, passed to EPUBHelper when EPUB3 resources are
	 * decrypted.
	 */
	private String dcIdentifier;
	private String downloadUsername;
	private String downloadPassword;
	/**
	 * Both prefixes embed the time this instance was created, so cleanup by prefix matches the
	 * temporary names built from this instance's prefixes.
	 */
	public final String DOWNLOAD_FILE_PREFIX = "~download-"+ new Date().getTime() ;
	public final String UNPACK_FILE_PREFIX = "~unpack-"+ new Date().getTime() ;

	public ILPEPubReader() {
	}

	/**
	 * Hands the encrypter to the parser base class for encrypted books; this instance's own
	 * desEncrypter field still starts null.
	 */
	public ILPEPubReader(DESEncrypter e) {
		super(e);
	}
	
	/**
	 * Used to set up child readers. Besides the fields the public init sets, it carries progress,
	 * the base directory and the EPUB version, so the next stage continues where this one stopped.
	 */
	private void initWithIssueDef_progress_baseDir_readerDelegate_progressDelegate_addPageNavigation_accessPathStrategy_firstSectionNumber(
			ILPIssueDef issueDef, float progress, String oldPath,
			ILPEPubReaderDelegate readerDelegate,
			ILPProgressIndicator progressDelegate, boolean addPageNavigation,
			AccessPathExtractionStrategy accessPathStrategy,
			int firstSectionNumber, float epubVersion, ILPTopicDefinition topicDef) {
		this.issueDef = issueDef;
		this.progress = progress;
		this.baseDir = oldPath;
		importedIssues = null;
		this.readerDelegate = readerDelegate;
		this.progressDelegate = progressDelegate;
		this.addPageNavigation = addPageNavigation;
		this.accessPathStrategy = accessPathStrategy;
		this.firstSectionNumber = firstSectionNumber;
		this.epubVersion = epubVersion;
		this.topicDefinition = topicDef;
	}

	/**
	 * Setup before importEPub; baseDir, progress and epubVersion are left untouched because the
	 * unzip and OPF stages set them.
	 */
	public void initWithIssueDef_progress_readerDelegate_progressDelegate_addPageNavigation_accessPathStrategy_firstSectionNumber(
			ILPIssueDef issueDef, ILPEPubReaderDelegate readerDelegate, ILPProgressIndicator progressDelegate,
			boolean addPageNavigation, AccessPathExtractionStrategy accessPathStrategy, int firstSectionNumber, ILPTopicDefinition topicDef) {
		this.issueDef = issueDef;
		importedIssues = null;
		this.readerDelegate = readerDelegate;
		this.progressDelegate = progressDelegate;
		this.addPageNavigation = addPageNavigation;
		this.accessPathStrategy = accessPathStrategy;
		this.firstSectionNumber = firstSectionNumber;
		this.topicDefinition = topicDef;
	}

	/**
	 * Directory holding the document being parsed, taken from the inherited file field.
	 */
	public String documentRootPath() {
		return StringHelper.stringByDeletingLastPathComponent(file
				.getAbsolutePath());
	}

	/**
	 * Stores the value so the OPF loops can keep adding to it, and forwards it when a progress
	 * delegate exists.
	 */
	public void setProgress(float f) {
		progress = f;
		if (progressDelegate != null) {
			progressDelegate.setProgress(progress);
		}
	}

	private void setActivity(String activity) {
		if (progressDelegate != null) {
			progressDelegate.setActivity(activity);
		}
	}

	/**
	 * Runs the whole import synchronously: grabURL_intoFile downloads the book, then unzips and
	 * parses the chain of files before returning. A throwable from that chain is logged and shows
	 * the file content alert. On both outcomes the temporary download and unpack files and the
	 * unpack folder are removed afterwards.
	 */
	public void importEPub(URL url) {
		this.url = url;
		// determine target directory
		String downloadPath = 	createTmpFilePathWithPrefix(DOWNLOAD_FILE_PREFIX);		
		if (ILPBaseRegistry.instance().isDebugMode()) {
			logger.debug(String.format(Locale.ENGLISH,
					 "Downloading epub from %s into %s", StringHelper.removeURLParams(url), downloadPath));
		}
		// Without a network the import stops silently, except for localhost URLs, so a local
		// server can still be used.
		if (!UIDevice.currentDevice().networkAvailable(false) && !url.toString().startsWith("http://localhost")) {
			logger.debug("Network not available, but debug mode continues.");
			return;
		}
		try {
			grabURL_intoFile(url, downloadPath);
		}
		catch (Throwable e) {
			// The finally block runs the cleanup even if logging or showing the alert throws.
			try {
				logger.fatal("Error grabbing epub: " + StringHelper.removeURLParams(url), e);
				ILPBaseRegistry.instance().getViewHelper().alertNoticeCode("message.epub.fileContentError");
			}
			finally {
				cleanupTmpFilesWithPrefix(DOWNLOAD_FILE_PREFIX);
				cleanupTmpFilesWithPrefix(UNPACK_FILE_PREFIX);
				if (zipFolder != null) {
					deleteGeneratedFolder(zipFolder);
				}
			}
			return;
		}
		cleanupTmpFilesWithPrefix(DOWNLOAD_FILE_PREFIX);
		cleanupTmpFilesWithPrefix(UNPACK_FILE_PREFIX);
		if (zipFolder != null) {
			deleteGeneratedFolder(zipFolder);
		}
	}

	/**
	 * Builds "<tmpdir>/<prefix>.<millis*1000>.0f", so prefix "~download-5" at time 7 gives
	 * "~download-5.7000.0f". The name starts with the prefix, which is what
	 * cleanupTmpFilesWithPrefix matches.
	 */
	public String createTmpFilePathWithPrefix(String prefix) {
		return StringHelper.stringByAppendingPathComponent(
				getDownloadTmpDirectory(),
				String.format(Locale.ENGLISH,"%s.%d.0f",
						prefix, 
					new Date().getTime()*1000)
				);
	}

	/**
	 * On Android a tmp folder under the app's working directory is used; elsewhere the system
	 * temporary directory is used.
	 */
	private String getDownloadTmpDirectory() {
		return SystemHelper.isAndroidSystem()?
				StringHelper.stringByAppendingPathComponent(ILPBaseRegistry.instance().getWorkingDirectory(), "/tmp/")
				:SystemHelper.tmpDirectory();
	}

	/**
	 * Deletes every entry of the temporary directory whose name starts with the prefix.
	 * Directories are removed recursively, and if that throws, deleteQuietly gets one more try
	 * before an error is logged.
	 */
	public void cleanupTmpFilesWithPrefix(final String prefix) {		
		File tmpDir = new File(getDownloadTmpDirectory());
		File[] files = tmpDir.listFiles(new FilenameFilter() {
			  @Override
			  public boolean accept(File dir, String name) {
			     return name.startsWith(prefix);
			  }
			});
		// listFiles returns null when the directory is missing or unreadable, and then there is
		// nothing to clean.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				try {
					FileUtils.deleteDirectory(file);
				} catch (IOException e) {
					if (!FileUtils.deleteQuietly(file))
						logger.error(String.format(Locale.ENGLISH, "Cannot remove directory: %s. Reason: %s", file.getAbsoluteFile(), e.getMessage()));
				}
			} else {
				if (!file.delete())
					logger.error(String.format(Locale.ENGLISH, "Cannot remove file: %s.", file.getAbsoluteFile()));
			}
		}
	}

	/**
	 * Unpacks the downloaded archive into a fresh unpack folder, then parses
	 * META-INF/container.xml in a child reader whose baseDir is that folder. A missing file, or
	 * one under 100 bytes, counts as a failed download and is reported to the delegate.
	 */
	public void continueWithUnzipEPub(String path) {
		setActivity(
				LocalizedString.getInstance().lookup(
						"label.progress.installing")
						+ " "
						+ issueDef.getIssueProduct().getTitle());
		// wenn kein file da, oder file zu klein
		if (!FileHelper.fileExistsAtPath(path)
				|| FileUtils.sizeOf(new File(path)) < 100) {
			logger.warn("Could not download file: " + StringHelper.removeURLParams(url));
			readerDelegate.ePubReader_didFailWithError(this, new NSError("", 0, null));
			return;
		}
		if (readerDelegate != null) {
			readerDelegate.ePubReaderDidStart(this);
		}
		setProgress(0f);
		String unzipFolder = createTmpFilePathWithPrefix(UNPACK_FILE_PREFIX);
		File file = new File(unzipFolder);
		zipFolder = file;
		file.mkdir();
		if (ILPBaseRegistry.instance().isDebugMode()) {
			logger.debug(String.format(Locale.ENGLISH,
					 "Unzipping epub %s into %s", path, unzipFolder));
		}
		// When unzipping fails, the downloaded file is read as text. A body starting with
		// "Unauthorized" means the server refused the request; anything else is logged as an unzip
		// error. Each case sets the error flag and stops.
		UnZip unZip = new UnZip();
		try {
			unZip.unzip(new File(path), new File(unzipFolder));
		} catch (IOException e1) {
			try {
				String fileText = FileHelper
						.contentsOfFile(new File(path));
				if (fileText.startsWith("Unauthorized")) {
					logger.warn(String.format(Locale.ENGLISH,
							"Unauthorized while downloading file: %s", path));
					setErrorFlag(true);
					return;
				}
			} catch (IOException e2) {
				logger.warn(String.format(Locale.ENGLISH,
						"Could not read File: %s in Folder: %s. Exception: %s",
						path, unzipFolder, e1.getMessage()));
				setErrorFlag(true);
				return;
			}
			logger.error(String.format(Locale.ENGLISH,
					"Could not unzip File: %s in Folder: %s. Exception: %s",
					path, unzipFolder, e1.getMessage()));
			setErrorFlag(true);
			return;
		} finally {
			// Deletes the downloaded archive on every path, including the early returns, since the
			// later stages work only on the unpacked folder.
			cleanupTmpFilesWithPrefix(DOWNLOAD_FILE_PREFIX);
		}

		// parse foldername/META-INF/container.xml
		if (ILPBaseRegistry.instance().isDebugMode()) {
			logger.debug(String.format(Locale.ENGLISH,
					"Parsing container at: %s", "META-INF/container.xml"));
		}
		try {
			ILPEPubReader readAndParse;
			// The child reader gets the DES encrypter when the topic type's content is
			// DES-encrypted, so the base parser can read encrypted XML; the same choice is made
			// before each later stage.
			if (topicDefinition.getTopicTypeDefinition().getEncryptionTypeEnum() == ILPBaseTypes.EncryptionType.ENCRYPTION_TYPE_DES64Content) {
				readAndParse = new ILPEPubReader(getDesEncrypter());
			} else {
				readAndParse = new ILPEPubReader();
			}
			readAndParse
					.initWithIssueDef_progress_baseDir_readerDelegate_progressDelegate_addPageNavigation_accessPathStrategy_firstSectionNumber(
							getIssueDef(), progress, unzipFolder,
							readerDelegate, progressDelegate,
							isAddPageNavigation(), accessPathStrategy,
							firstSectionNumber, epubVersion, topicDefinition);
			// The relative path goes with the child's baseDir, which is set to the unpack folder.
			readAndParse.readAndParse(new File("META-INF/container.xml"));
		} catch (Exception e) {
			String msg = String.format(Locale.ENGLISH,
					"Can't readAndParse File: %s. Exception: %s",
					"META-INF/container.xml",
					e.getMessage());
			logger.error(msg);
		}
	}

	/**
	 * Reads container.xml, takes the full-path of the first rootfile and parses that OPF in a
	 * child reader that shares this reader's baseDir.
	 */
	public void continueWithContainer(GDataXMLDocument document) {
		// handle container.xml to find opf
		setProgress(0.10f);
		Map<String, String> namespacesDictionary = new HashMap<String, String>();
		// The container uses a default namespace, so it is bound to the prefix _def_ns for XPath.
		namespacesDictionary.put("_def_ns",
				NAMESPACE_EPUB_OPENDOCUMENT);
		List<GDataXMLElement> rootFiles = document.nodesForXPath_namespaces(
				"//_def_ns:rootfile", namespacesDictionary);

		if (rootFiles.size() == 0) {
			logger.warn("No rootfile found in container.xml");
			return;
		}
		GDataXMLElement rootFile = rootFiles.get(0);
		String fullPath = rootFile.attributeForName("full-path")
				.stringValue();
		// With baseDir "/tmp/u" and full-path "OEBPS/content.opf" the file is
		// "/tmp/u/OEBPS/content.opf"; a path such as "../x.opf" lands outside the folder and is
		// rejected.
		File opfFile = StringUtils.isEmpty(baseDir) ? new File(fullPath) : new File(baseDir, fullPath);
		if (!isInsideBaseDir(opfFile)) {
			logger.error(String.format(Locale.ENGLISH,
					"Rootfile %s in container.xml lies outside of the epub folder", fullPath));
			return;
		}

		// parse fullPath (OPF file)
		if (ILPBaseRegistry.instance().isDebugMode()) {
			logger.debug(String.format(Locale.ENGLISH, "Parsing OPF: %s",
					fullPath));
		}
		try {
			ILPEPubReader readAndParse;
			if (topicDefinition.getTopicTypeDefinition().getEncryptionTypeEnum() == ILPBaseTypes.EncryptionType.ENCRYPTION_TYPE_DES64Content) {
				readAndParse = new ILPEPubReader(getDesEncrypter());
			} else {
				readAndParse = new ILPEPubReader();
			}
			readAndParse
					.initWithIssueDef_progress_baseDir_readerDelegate_progressDelegate_addPageNavigation_accessPathStrategy_firstSectionNumber(
							getIssueDef(), progress, baseDir, readerDelegate,
							progressDelegate, isAddPageNavigation(),
							accessPathStrategy, firstSectionNumber, epubVersion, topicDefinition);
			readAndParse.readAndParse(new File(fullPath));
		} catch (Exception e) {
			String msg = String.format(Locale.ENGLISH,
					"Can't readAndParse File: %s. Exception: %s", fullPath,
					e.getMessage());
			logger.error(msg);
		}
	}

	/**
	 * Handles the OPF package in order: version, identifier, manifest resources in one
	 * transaction, then spine topics in a second. It then updates the issue and either parses the
	 * toc in a child reader or post-processes from the spine alone.
	 */
	public void continueWithOPF(GDataXMLDocument document) {

		// handle OPF file
		final ILPCourseManager courseManager = ILPCourseManager.instance();
		final Map<String, String> namespacesDictionary = new HashMap<>();
		namespacesDictionary.put("_def_ns", NAMESPACE_EPUB_OPF);
		namespacesDictionary.put("dcterms", NAMESPACE_EPUB_DCTERMS);
		namespacesDictionary.put("calibre", NAMESPACE_EPUB_CALIBRE);
		namespacesDictionary.put("dc", NAMESPACE_EPUB_DC);

		// file is the OPF here, so its folder is where the manifest hrefs point.
		opfBaseDir = file.getParent();

		setProgress(0.20f);

		// determine epub version
		GDataXMLElement packageElement = document.getRootElement();
		// A missing version attribute counts as EPUB 2.0.
		epubVersion = packageElement.attributeFloatForName_defaultValue(
				"version", 2.0f);

		// try to read date from epub metadata
		String ebookDateString = null;
		// first try EPUB3 modified date
		String xpath = "/_def_ns:package/_def_ns:metadata/_def_ns:meta[@property = 'dcterms:modified']";
		List<GDataXMLElement> els = document
				.nodesForXPath_namespaces(xpath, namespacesDictionary);
		if (els.size() == 1) {
			GDataXMLElement el = els.get(0);
			ebookDateString = el.stringValue();

		} else {
			// try calibre date
			xpath = "/_def_ns:package/_def_ns:metadata/_def_ns:meta[@name = 'calibre:timestamp']";
			els = document
					.nodesForXPath_namespaces(xpath, namespacesDictionary);
			if (els.size() == 1) {
				GDataXMLElement el = els.get(0);
				ebookDateString = el.attributeForName("content")
						.stringValue();
			} else {
				// try EPUB2 date
				xpath = "/_def_ns:package/_def_ns:metadata/dc:date";
				List<GDataXMLElement> dateElements = document
						.nodesForXPath_namespaces(xpath, namespacesDictionary);
				if (dateElements.size() == 1) {
					GDataXMLElement el = dateElements.get(0);
					ebookDateString = el.stringValue();

				}
			}
		}
		DateTime ebookDate = null;
		if (StringUtils.isNotBlank(ebookDateString)) {
			try {
				Date d = ConverterUtil
						.parseTimestampFromAnyFormat(ebookDateString);
				ebookDate = new DateTime(d);
			} catch (Exception ex) {
				logger.warn("Could not parse ebookDate from content opf: "+ebookDateString + ". Using date today. "+ex);
				ebookDate = new DateTime();
			}

		}

		// read dcIdentifier
		String uniqueId = null;
		// The package's unique-identifier attribute names the id of the dc:identifier to use;
		// without it any dc:identifier is queried. The value is kept only when exactly one element
		// matches.
		xpath = "/_def_ns:package";
		List<GDataXMLElement> elements = document
				.nodesForXPath_namespaces(xpath, namespacesDictionary);
		if (elements.size() == 1) {
			GDataXMLElement gdEl = elements.get(0);
			uniqueId = gdEl.attributeForName_defaultValue("unique-identifier",
					null);
		}
		if (uniqueId != null) {
			xpath = "/_def_ns:package/_def_ns:metadata/dc:identifier[@id ='"
					+ uniqueId + "']";
		} else {
			xpath = "/_def_ns:package/_def_ns:metadata/dc:identifier";
		}
		elements = document.nodesForXPath_namespaces(xpath,
				namespacesDictionary);
		if (elements.size() == 1) {
			dcIdentifier = elements.get(0).stringValue();
		}

		// read manifest items
		String queryString = "/_def_ns:package/_def_ns:manifest/_def_ns:item";
		final List<GDataXMLElement> items = document
				.nodesForXPath_namespaces(queryString, namespacesDictionary);

		ncxTocFilename = null;
		// Manifest reading covers 0.2 of the progress: with 4 items each adds 0.05, taking
		// progress from 0.20 to 0.40. An empty manifest gives an infinite step, but the loop then
		// never runs.
		final float progressStep = 0.2f / items.size();
		if (ILPBaseRegistry.instance().isDebugMode()) {
			logger.debug("OPF: reading resources from OPF");
		}
		try {
			// Holding the connection source's lock keeps other users out while ORMLite runs the
			// callable in a transaction. The transaction commits on normal return and rolls back
			// if call() throws; per-item failures are caught inside, so one bad item does not undo
			// the rest.
			synchronized (ILPPersistenceManager.instance()
					.getConnectionSource()) {
				TransactionManager.callInTransaction(
						ILPPersistenceManager.instance().getConnectionSource(),
						new Callable<Void>() {

							public Void call() throws Exception {
								for (GDataXMLElement item : items) {
									progress += progressStep;
									setProgress(progress);
									// Hrefs are HTML-unescaped and trimmed, so "a&amp;b.html"
									// becomes "a&b.html" before lookups and file access.
									final String href = StringEscapeUtils
											.unescapeHtml4(item.attributeForName(
													"href").stringValue().trim());
									String mediaType = item.attributeForName(
											"media-type").stringValue();
									final String identifier = item
											.attributeForName("id")
											.stringValue().trim();
									// An href that leaves the unpacked folder, such as "../../x",
									// is skipped.
									if (!isInsideBaseDir(new File(opfBaseDir + "/" + href))) {
										logger.error("Resource from opf lies outside of the epub folder: " + href);
										continue;
									}
									// The toc document is not stored as a resource; it is parsed
									// later in its own stage.
									if (isNcxItem(item)) {
										// remember ncx file for later toc processing
										ncxTocFilename = new File(opfBaseDir, href);
										continue;
									}
									ILPResource resource = null;
									try {
										// An existing resource is looked up by href, so importing
										// the same book again updates rows instead of adding new
										// ones.
										resource = courseManager.fetchResourceWithIdentifier_issue(
												href, getIssueDef());
									} catch (Exception ex) {
										logger.error("Could not read resource from opf: "
												+ href + ". " + ex);

									}
									try {
										// New resources are inserted first, so they have a row
										// before the update below stores their media type and
										// content.
										if (resource == null) {
											// create
											resource = new ILPResource(
													ILPResource.ResourceLocation.
															RESOURCE_LOCATION_DATABASE
													);
											resource.setIssue(getIssueDef());
											resource.setHref(href);
											resource.setIdentifier(identifier);
											resource.setTopicDefinition(getTopicDefinition());
											ILPPersistenceManager.instance().getResourceDao()
													.create(resource);
										} 
										resource.setMediaType(mediaType);
										// read resource into Data
										String pathToResource = opfBaseDir + "/" + href;
										NSMutableData resourceData = loadDataFromResourcePath(pathToResource);
										if (resourceData != null) {
											// A plain-text copy is looked up beside the resource,
											// so "OEBPS/Text/ch1.xhtml" gives
											// "OEBPS/Text/plainText/ch1.txt". It is DES-decrypted
											// like the content when the topic type requires it.
											String plainTextPath = FilenameUtils.getBaseName(pathToResource)+".txt";
									        String path = FilenameUtils.getFullPath(pathToResource);
									        path = FilenameUtils.concat(path, "plainText");
									        File plainTextFilepath = new File(path,
									        		plainTextPath);
											String plainText = null;
									        if (plainTextFilepath.exists()) {
												NSMutableData plainTextData = NSMutableData.dataWithContentsOfFile(plainTextFilepath);
												if (topicDefinition.getTopicTypeDefinition().getEncryptionTypeEnum() == ILPBaseTypes.EncryptionType.ENCRYPTION_TYPE_DES64Content) {
													byte[] decryptBytes = getDesEncrypter().decryptBytes(plainTextData.getData());
													plainTextData.setData(decryptBytes);
												}
												plainText = plainTextData.toString();
									        }
									        
											resource.fillData_mediaType_plainText(resourceData, mediaType,plainText);
										} else {
											logger.error(String.format(Locale.ENGLISH, "Could not read resource %s", pathToResource));
										}
										ILPPersistenceManager.instance().getResourceDao()
												.update(resource);
									} catch (Exception ex) {
										logger.error("Could not store resource from opf: " + href + ". ", ex);
									}
								}
								// Resets the issue's resource list to null once the resource rows
								// have changed.
								getIssueDef().setResources(null);
								return null;
							}

							// In EPUB2 the NCX media type alone marks the toc. In EPUB3 the item
							// must have the XHTML media type and properties of exactly "nav" after
							// trimming.
							private boolean isNcxItem(GDataXMLElement item) {
								String mediaType = item.attributeForName(
										"media-type").stringValue();
								String properties = item.attributeForName_defaultValue("properties", "").trim();
								if (isEPUB2()) {
									return OPF_MEDIA_TYPE_NCX.equals(mediaType);
								}
								else {
									return OPF_MEDIA_TYPE_NCX_EPUB3.equals(mediaType) 
											&& OPF_PROPERTIES_NCX_EPUB3.equals(properties);
								}
							}

						});
			}
		} catch (Exception ex) {
			logger.error("Error storing resources while processing OPF: "
					+ ex.getMessage());

		}
		// Spine pass: each itemref becomes a topic ordered by its position.
		namespacesDictionary.put("_def_ns", NAMESPACE_EPUB_OPF);
		queryString = "/_def_ns:package/_def_ns:spine/_def_ns:itemref";
		final List<GDataXMLElement> itemrefs = document
				.nodesForXPath_namespaces(queryString, namespacesDictionary);

		// Same 0.2 budget as the manifest, computed in double and cast, so 5 itemrefs add 0.04
		// each.
		final float nextProgressStep = (float) (0.2 / itemrefs.size());
		if (ILPBaseRegistry.instance().isDebugMode()) {
			logger.debug("OPF: reading resources from spine");
		}
		try {
			synchronized (ILPPersistenceManager.instance()
					.getConnectionSource()) {
				TransactionManager.callInTransaction(
						ILPPersistenceManager.instance().getConnectionSource(),
						new Callable<Void>() {

							public Void call() throws Exception {
								// Only spine entries that resolve to a resource use up an order
								// number: for spine a, (missing), b, topic a gets 1 and b gets 2.
								int order = 1;
								for (GDataXMLElement item : itemrefs) {
									ILPResource resource = null;
									ILPTopic topic = null;
									// The itemref's idref is the identifier passed to
									// fetchResourceWithIdentifier_issue.
									String identifier = item.attributeForName(
											"idref").stringValue();
									progress += nextProgressStep;
									setProgress(progress);
									try {
										resource = courseManager
												.fetchResourceWithIdentifier_issue(
														identifier,
														getIssueDef());

									} catch (PersistenceException ex) {
										String msg = String
												.format(Locale.ENGLISH,
														"Can't fetchResourceWithIdentifiere, Identifier: %s, Issue: %s. Exception: %s",
														identifier,
														getIssueDef()
																.getIssueId(),
														ex.getMessage());
										logger.error(msg);
									}
									if (resource == null) {
										String message = String
												.format(Locale.ENGLISH,
														"OPF file %s has invalid structure. No resource found for identifier: %s.",
														file.getAbsolutePath(),
														identifier);
										logger.error(message);
										continue;
									}
									try {
										topic = courseManager
												.fetchTopicWithResource_issue(
														resource, getIssueDef());
										// A topic already linked to the resource is reused.
										// Otherwise a static HTML topic is created and inserted
										// before the update sets its resource and order.
										if (topic == null) {
											// create topic
											topic = new ILPTopic();
											topic.setIssue(getIssueDef());
											topic.setType(ILPTopic.TopicType.TOPIC_TYPE_STATIC_HTML.getCode());
											topic.setTopicDefinition(getTopicDefinition());
											ILPPersistenceManager.instance().getTopicDao()
													.create(topic);
										} 
										topic.setResource(resource);
										topic.setOrder(new Integer(order++));
										ILPPersistenceManager.instance().getTopicDao()
												.update(topic);
										// The resource gets the back link to its topic, so both
										// rows point at each other.
										if (resource != null) {
											resource.setTopic(topic);
											ILPPersistenceManager.instance().getResourceDao()
													.update(resource);
										}
									} catch (PersistenceException ex) {
										String message = ExceptionFormatter
												.formatMultiLine(
														String.format(
																Locale.ENGLISH,
																"Can't fetchTopicWithResource with CourseManager. Resource: %s, Issue: %s.",
																resource,
																getIssueDef()
																		.getIssueId()),
														ex);
										logger.error(message);
									} catch (java.sql.SQLException ex) {
										String message = ExceptionFormatter
												.formatMultiLine(
														String.format(
																Locale.ENGLISH,
																"Can't update Topic in Database. Topic: %s.",
																topic),
														ex);
										logger.error(message);
									}
								}
								// After the topic rows change, the issue's topic list is reset and
								// cleanNullReferencesAll runs before the transaction commits.
								getIssueDef().setTopics(null);
								ILPPersistenceManager.instance()
										.cleanNullReferencesAll();
								return null;
							}

						});
			}
		} catch (Exception ex) {
			logger.error("Error storing model: " + ex.getMessage());
		}

		// Marks the issue as updated now and clears lastSync before saving it.
		getIssueDef().setLastUpdate(new DateTime());
		getIssueDef().setLastSync((DateTime)null);
		try {
			ILPPersistenceManager.instance().getIssueDefDao().update(getIssueDef());
		} catch (java.sql.SQLException ex) {
			String message = ExceptionFormatter.formatMultiLine(String
					.format(Locale.ENGLISH,
							"Can't create issue in database. Issue: %s.",
							getIssueDef().getIssueId()), ex);
			logger.error(message);
		}
		
		// A fresh reader parses the toc. The init method does not pass ncxTocFilename or
		// opfBaseDir, so both are copied directly, because the toc walk resolves hrefs against
		// them.
		if (ncxTocFilename != null) {
			ILPEPubReader readAndParse;
			if (topicDefinition.getTopicTypeDefinition().getEncryptionTypeEnum() == ILPBaseTypes.EncryptionType.ENCRYPTION_TYPE_DES64Content) {
				readAndParse = new ILPEPubReader(getDesEncrypter());
			} else {
				readAndParse = new ILPEPubReader();
			}
			readAndParse
					.initWithIssueDef_progress_baseDir_readerDelegate_progressDelegate_addPageNavigation_accessPathStrategy_firstSectionNumber(
							getIssueDef(), progress, baseDir, readerDelegate,
							progressDelegate, isAddPageNavigation(),
							accessPathStrategy, firstSectionNumber, epubVersion, topicDefinition);
			readAndParse.ncxTocFilename = ncxTocFilename;
			readAndParse.opfBaseDir = opfBaseDir;
			try {
				readAndParse.readAndParse(ncxTocFilename);
			} catch (Exception e) {
				String msg = String.format(Locale.ENGLISH,
						"Can't readAndParse File: %s. Exception: %s",
						ncxTocFilename, e.getMessage());
				logger.error(msg);
			}
		} else {
			// post process ebook
			postProcessEBook();
			logger.debug("Finished parsing toc with spine");
		}

	}

	/**
	 * Reads a resource file and decrypts it in up to two layers. DES is applied to the whole file
	 * when the topic type requires it, then EPUB3 books also get the per-resource rules from
	 * META-INF/encryption.xml. A missing file yields null without decryption.
	 */
	protected NSMutableData loadDataFromResourcePath(String path) throws IOException {
		NSMutableData data = NSMutableData.dataWithContentsOfFile(path);
		if (data == null) {
			return data;
		}
		if (topicDefinition.getTopicTypeDefinition().getEncryptionTypeEnum() == ILPBaseTypes.EncryptionType.ENCRYPTION_TYPE_DES64Content) {
			byte[] decryptBytes = getDesEncrypter().decryptBytes(data.getData());
			data.setData(decryptBytes);
		}
		
		if (isEPUB3()) {
			return decryptResource(data, path);
		}
		else {
			return data;
		}
	}

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved first. The base gets
	 * a trailing separator, so "/tmp/u" accepts "/tmp/u/a.html" but not "/tmp/ux/a.html". The base
	 * itself counts as inside and any IOException counts as outside. A null baseDir becomes "",
	 * which resolves to the current working directory.
	 */
	private boolean isInsideBaseDir(File target) {
		try {
			String basePath = new File(StringUtils.defaultString(baseDir)).getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			if (targetPath.equals(basePath)) {
				return true;
			}
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return targetPath.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Creates the encrypter on first use through ILPBaseTypes.createAssetEncrypter and caches it
	 * in desEncrypter.
	 */
	private DESEncrypter getDesEncrypter() {
		DESEncrypter lDesEncrypter = desEncrypter;
		if (lDesEncrypter == null) {
			lDesEncrypter = ILPBaseTypes.createAssetEncrypter();
			desEncrypter = lDesEncrypter;
		}
		return lDesEncrypter;
	}

	/**
	 * Decrypts one EPUB3 resource with the map from encryption.xml and dcIdentifier. On any
	 * exception the error is logged and the data is returned as it came in.
	 */
	private NSMutableData decryptResource(NSMutableData data, String pathToResource) {
		try {
			// encryptionMap
			if (encryptionMap == null) {
				// The map is loaded once per reader; if encryption.xml is absent it stays null,
				// and EPUBHelper receives a null map for every resource.
				File baseDirEncryptionFile = new File(baseDir, "META-INF/encryption.xml");
				if (baseDirEncryptionFile.exists()) {
					NSMutableData encryptionData = NSMutableData.dataWithContentsOfFile(baseDirEncryptionFile);
					if (topicDefinition.getTopicTypeDefinition().getEncryptionTypeEnum() == ILPBaseTypes.EncryptionType.ENCRYPTION_TYPE_DES64Content) {
						byte[] decryptBytes = getDesEncrypter().decryptBytes(encryptionData.getData());
						encryptionData.setData(decryptBytes);
					}
					if (encryptionData != null) {
						encryptionMap = EPUBHelper.loadEncryptionMap(encryptionData);
					}
				}
			}			
			
			String cleanBaseDir = baseDir;
			cleanBaseDir = cleanBaseDir.replace("\\", "/");
			if (!cleanBaseDir.endsWith("/"))
				cleanBaseDir += "/";
			cleanBaseDir = cleanBaseDir.replace("//","/");
			String baseResourcePath = pathToResource.replace("\\", "/")
					.replace(cleanBaseDir, "");
			data = EPUBHelper.decryptResource(data, baseResourcePath,
					encryptionMap, dcIdentifier);

		} catch (Exception e) {
			logger.error("Could not decrypt resource with resourcePath: "
					+ pathToResource, e);
		}
		return data;
	}

	/**
	 * Builds the topic tree from the toc document, then post-processes, saves the issue, removes
	 * temporary files, and reports the parsed issue and the finish to the delegate.
	 */
	public void continueWithToc(GDataXMLDocument doc) throws DataException {
		if (ILPBaseRegistry.instance().isDebugMode()) {
			logger.debug("Parsing " + ncxTocFilename);
		}
		Map<String, String> namespacesDictionary = new HashMap<String, String>();

		List<GDataXMLElement> tocs;

		final Namespace ilpNamespace = Namespace.getNamespace("ilp", NAMESPACE_EPUB_ILP);
		// The EPUB2 toc is the NCX navMap; EPUB3 uses the nav element of type "toc" in the XHTML
		// namespace.
		if (isEPUB2()) {
			namespacesDictionary
					.put("_def_ns", NAMESPACE_EPUB2_NCX);
			tocs = doc.nodesForXPath_namespaces(
					"/_def_ns:ncx/_def_ns:navMap", namespacesDictionary);
		} else {
			namespacesDictionary.put("epub", NAMESPACE_EPUB3_NCX);
			namespacesDictionary.put("xhtml", NAMESPACE_XHTML);
			tocs = doc.nodesForXPath_namespaces(
					"//xhtml:nav[@epub:type = 'toc']", namespacesDictionary);
			// The ilp:authorId attribute on body (default 1) is stored on the topic definition
			// before the walk, since node ids are formatted with the author id.
			try {
				GDataXMLElement body = doc.getRootElement()
						.elementForName_defaultElement(
								"body", new GDataXMLElement("body"));
				topicDefinition.setAuthorId(body.attributeIntForName_defaultValue("authorId", ilpNamespace, Integer.valueOf(1)));
				ILPPersistenceManager.instance().getTopicDefinitionDao()
						.update(topicDefinition);
			} catch (Exception ex) {
				logger.error("Could not update authorId on topicDefinition", ex);
			}
			// When no xhtml:a link is found, the page-list nav is used instead. If no toc nav
			// exists, get(0) throws and only an error is logged.
			try {
				List<GDataXMLElement> links = tocs.get(0).nodesForXPath("//xhtml:a", namespacesDictionary);
				if (links.size() == 0) {
					tocs = doc.nodesForXPath_namespaces(
							"//xhtml:nav[@epub:type = 'page-list']", namespacesDictionary);
					logger.warn("No toc in epub, taking pageList");
				}
			} catch (Exception e) {
				logger.error("No toc in epub, and could not get a pageList: "+e);
			}
		}
		// Exactly one navMap or nav must be found; otherwise nothing is built and no finish
		// callback is sent.
		if (tocs.size() != 1) {
			logger.error(String.format(Locale.ENGLISH,
					"Toc file %s has invalid structure. No single navMap",
					file));
			return;
		}
		final GDataXMLElement navMap = tocs.get(0);
		try {

			synchronized (ILPPersistenceManager.instance()
					.getConnectionSource()) {
				TransactionManager.callInTransaction(
						ILPPersistenceManager.instance().getConnectionSource(),
						new Callable<Void>() {

							// Top-level sections start at firstSectionNumber: with 1, the index
							// starts at 0 and the first section pre-increments it to "1".
							public Void call() throws Exception {
								// build toc structure
								buildTocOn_level_sectionIndex_accessPath_topic(
										navMap, 0, firstSectionNumber - 1, "",
										null);
								if (isEPUB3()) {
									// special handling: addpageNumbers from pageList
									processPageList(doc);
								}
								return null;
							}
						});
			}
		} catch (SQLException ex) {
			// A failed transaction rolls back the toc and sets the error flag, yet post-processing
			// and the finish callbacks still run.
			logger.error("Could not build toc: " + ex.getMessage(), ex);
			setErrorFlag(true);
		}
		setProgress(0.7f);
		postProcessEBook();
		setProgress(0.8f);

		// store issue
		try {
			ILPPersistenceManager.instance().getIssueDefDao().update(getIssueDef());
		} catch (java.sql.SQLException ex) {
			String message = ExceptionFormatter.formatMultiLine(String.format(
					Locale.ENGLISH, "Can't create Issue in Database. Issue: %s.",
					getIssueDef().getIssueId()), ex);
			logger.error(message);
			
		}
		if (ILPBaseRegistry.instance().isDebugMode()) {
			logger.debug("Finished parsing toc with toc.ncx");
		}
		// Removes only files that match this reader's own unpack prefix.
		cleanupTmpFilesWithPrefix(UNPACK_FILE_PREFIX);
		if (readerDelegate != null) {
			readerDelegate.ePubReader_didParseIssue(this, issueDef);
			readerDelegate.ePubReaderDidFinish(this);
		}
		setProgress(0.9f);
		if (zipFolder != null) {
			deleteGeneratedFolder(zipFolder);
		}
		logger.info(String.format(Locale.ENGLISH,"Successfully installed epub %s",getIssueDef().getIssueId()));
	}

	/**
	 * File.delete removes a directory only when it is empty; anything that is not a directory is
	 * left untouched.
	 */
	private void deleteGeneratedFolder(File file) {
		if (file.isDirectory()) {
			file.delete();
		}
	}
	/**
	 * Walks one toc node recursively. List children (navPoint in EPUB2, ol in EPUB3) open a level
	 * and a numbered access path, while EPUB3 li children recurse on the same level and path. A
	 * link node (content or a) resolves or creates its topic, and later siblings then get that
	 * topic as parent. So a navLabel must come before its content, and nested navPoints must
	 * follow the content to hang under it.
	 */
	protected void buildTocOn_level_sectionIndex_accessPath_topic(
			GDataXMLElement navMap, int level, int sectionIndex,
			String accessPath, ILPTopic parentTopic) throws DataException {
		ILPTopic topic = parentTopic;
		ILPCourseManager courseManager = ILPCourseManager.instance();
		// previousTopic is seeded from the parent only when empty, so it carries the last placed
		// topic across the whole walk.
		if (previousTopic == null) {
			previousTopic = parentTopic;
		}
		String title = null;
		String href = null;
		String aref = null;
		String topicReference = null;
		String tag = null;
		String nodeId = null;
		String pageNumber = null;
		GDataXMLElement oldElement = null;
		Namespace ilpNamespace = Namespace.getNamespace("ilp", NAMESPACE_EPUB_ILP);		
		for (GDataXMLElement childElement : navMap.children()) {
			String name = childElement.getName();
			if (isEPUB2() && "navPoint".equals(name) || isEPUB3() && "ol".equals(name)) {
				String newAccessPath;
				// Inside "2" the children get "2.1", "2.2"; at the top, with firstSectionNumber 1,
				// they get "1", "2". Each recursion restarts its own index at 0.
				if (accessPath.length() > 0) {
					newAccessPath = String.format(Locale.ENGLISH, "%s.%d",
							accessPath, ++sectionIndex);
				} else {
					newAccessPath = String
							.format(Locale.ENGLISH, "%d", ++sectionIndex);
				}
				buildTocOn_level_sectionIndex_accessPath_topic(childElement, level + 1,
						0, newAccessPath, topic);
			} else if (isEPUB3() && "li".equals(name)) {
				buildTocOn_level_sectionIndex_accessPath_topic(childElement, level,
						0, accessPath, topic);
			} else if (isEPUB2() && "navLabel".equals(name)) {
				// EPUB2 keeps the navLabel's text and ilp attributes and remembers the element, so
				// the following content node can read classifications from it.
				title = XMLHelper
						.lookupTextFromElementNamed_namespace_rootElement_defaultValue(
								"text",  null, childElement,  null);
				title = StringHelper.trimAll(title);
				pageNumber = childElement.attributeForName_defaultValue("pageNumber", ilpNamespace, null);
				tag = childElement.attributeForName_defaultValue("tag", ilpNamespace, null);
				nodeId = childElement.attributeForName_defaultValue("nodeId", ilpNamespace, null);
				oldElement = childElement;
			} else if (isEPUB2() && "content".equals(name) || isEPUB3() && "a".equals(name)) {
				// fetch link target (src for EPUB2, href for EPUB3)
				String src = isEPUB2()?childElement.attributeForName("src").stringValue():
					childElement.attributeForName("href").stringValue();				
				// Splits "ch1.xhtml#sec2" into href "ch1.xhtml" and aref "sec2"; without "#" aref
				// stays null.
				String[] split = src.split("#");
				href = split[0];
				aref = split.length>1?split[1]:null;
				if (isEPUB3()) {
					title = StringHelper.trimAll(childElement.stringValue());
					tag = childElement.attributeForName_defaultValue("tag", ilpNamespace, null);
					nodeId = childElement.attributeForName_defaultValue("nodeId", ilpNamespace, null);
					topicReference = childElement.attributeForName_defaultValue("topicReference", ilpNamespace, null);
					pageNumber = childElement.attributeForName_defaultValue("pageNumber", ilpNamespace, null);
				} else {
					// In EPUB2 the classifications come from the remembered navLabel, not from the
					// content element. With no navLabel before it, childElement becomes null and
					// classifications are skipped.
					childElement = oldElement;
				}
				String realHref = href;
				// check if this is an alias for another href
				// on failure the current topic is kept
				ILPTopic newTopic = topic;
				try {
					
					ILPTopic origTopic = null;
					// An ilp:topicReference names the topic directly. Otherwise the href is
					// matched case-insensitively, then again prefixed with the toc folder's path
					// relative to opfBaseDir.
					if (StringUtils.isNotBlank(topicReference))
						origTopic = courseManager.fetchTopicWithReference_issue(topicReference, issueDef);		
					
					File tocFile = ncxTocFilename;
					File baseDir = null;
					String relDir = "";
					if (tocFile!=null)
						baseDir = tocFile.getParentFile();


					if (baseDir!=null) {
						relDir = StringHelper.extractString_after(baseDir.getAbsolutePath(), opfBaseDir+"/");
					}
					if (origTopic == null)
						origTopic = courseManager
							.fetchTopicWithResourceHavingHRefIgnoreCase_issueOrFirstIssue(
									realHref, getIssueDef());
					if (origTopic == null && relDir.length()>0) {
						String hrefWithBaseDir = StringHelper.stringByAppendingRelativePathComponent(relDir, realHref);
						
						origTopic = courseManager
							.fetchTopicWithResourceHavingHRefIgnoreCase_issueOrFirstIssue(
									hrefWithBaseDir, getIssueDef());
					}
					// A match that already has a title (titles are set below when a toc entry is
					// placed) turns this entry into an alias. The alias keeps the same order and
					// gets a sub-order after the existing aliases: sub-order null with two aliases
					// gives 0+2+1 = 3.
					if (origTopic != null && origTopic.getTitle() != null) {
						// create alias topic
						ILPTopic aliasTopic = new ILPTopic();
						aliasTopic.setOrder(origTopic.getOrder());
						int relativeSubOrder = origTopic.getSubOrder()!=null?origTopic.getSubOrder():0;
						relativeSubOrder += courseManager.countAliasesForTopic(origTopic);
						aliasTopic.setSubOrder(relativeSubOrder+1);
						aliasTopic.setType(origTopic.getType());
						aliasTopic.setIssue(origTopic.getIssue());
						aliasTopic.setAliasFor(origTopic);
						aliasTopic.setTopicDefinition(getTopicDefinition());
						ILPPersistenceManager.instance().getTopicDao().create(aliasTopic);
						newTopic = aliasTopic;
					}
					else
					{
						// Without a titled match, the resource's own topic is fetched again by
						// href, then by the toc-relative href.
						newTopic = courseManager
								.fetchTopicWithResourceHavingHRefIgnoreCase_issueOrFirstIssue(
										realHref, issueDef);
						if (newTopic == null && relDir.length()>0) {
							// try href relative to the toc directory
							String hrefWithBaseDir = StringHelper.stringByAppendingRelativePathComponent(relDir, realHref);
							
							newTopic = courseManager
									.fetchTopicWithResourceHavingHRefIgnoreCase_issueOrFirstIssue(
											hrefWithBaseDir, issueDef);
						}
					}
				
				} catch (Exception ex) {
					String message = String.format(Locale.ENGLISH,
							"Could not create alias topic for href: %s. Exception: %s", realHref, ex.getMessage());
					logger.error(message);
				}
				topic = newTopic;

				if (topic != null) {
					topic.setParent(parentTopic);
					// Level follows nesting depth: the navMap or nav starts at 0, so links in the
					// first list are level 1.
					topic.setLevel(new Integer(level));
					topic.setAref(aref);
					// Remove new lines from title and trim title
					title = StringHelper.stringByRemovingNewLinesAndWhitespace(HTMLUtils.stringByDecodingHTMLEntities(title));
					// remove markers from title
					String titleWithoutTags = removeTitleTags(title);
					// get tags
					String tags = extractTagsFromTitle(title);
					// Titles are entity-decoded and flattened first. NONE and GENERATE_NUMBERS
					// keep the whole title. AUTO_NUMBER uses the path from the toc nesting and
					// strips a matching number from the title. The two FROM_TITLE strategies take
					// a leading number from the title as the path and keep the rest, with any
					// removed markers put back in front.
					switch (accessPathStrategy) {
						case ACCESSPATH_EXTRACTION_STRATEGY_NONE:
							topic.setTitle(StringHelper.trimAll(title));
							topic.setAccessPath("");
							break;
						case ACCESSPATH_EXTRACTION_STRATEGY_GENERATE_NUMBERS:
							topic.setTitle(StringHelper.trimAll(title));
							topic.setAccessPath(generateAccessPathForTopic(topic, previousTopic));
							break;
						case ACCESSPATH_EXTRACTION_STRATEGY_AUTO_NUMBER:
							topic.setTitle(tags+StringHelper.trimAll(StringHelper.removeSimilarPattern_fromString(
									accessPath, titleWithoutTags)));
							topic.setAccessPath(accessPath);
							break;
						case ACCESSPATH_EXTRACTION_STRATEGY_ORDERED_FROM_TITLE: {
							String extractedAccessPath = extractAccessPathFromTitle_topic(titleWithoutTags, topic);
							topic.setAccessPath(extractedAccessPath);
							topic.setTitle(tags+StringHelper.trimAll(StringHelper.extractStringFrom_after(titleWithoutTags,
									extractedAccessPath)));
							break;
							}	
						
						case ACCESSPATH_EXTRACTION_STRATEGY_ANY_FROM_TITLE: {
							String accessPathCandidate = StringHelper.extractPrefixNumber(titleWithoutTags);
							topic.setAccessPath(accessPathCandidate);
							topic.setTitle(tags+StringHelper.trimAll(StringHelper.extractStringFrom_after(titleWithoutTags,
									accessPathCandidate)));
							break;
							}
						default:
							logger.error(String.format(Locale.ENGLISH,
									"Undefined case in AccessPathStrategy: %d",
									accessPathStrategy));
					}
					topic.setPageNumber(pageNumber);
					topic.setTag(tag);
					topic.setReference(topicReference);
					// Node ids are formatted with the course's mandant id and the author id read
					// from the toc body.
					if (nodeId != null) {
						try {
							String formatNodeId = ILPBookHelper.formatNodeId(issueDef.getCourse().getMandantId(),topicDefinition.getAuthorId(), nodeId);
							topic.setNodeId(formatNodeId);
						} catch (Exception e) {
							logger.error("Could not set formatted nodeId on topic: " + topic, e);
						}
					}
					// link topic with classifications
					if (childElement != null) {
						importTopicClassifications(topic, childElement, ilpNamespace);
					}
					// An issue without a title takes its product's title when the first topic is
					// placed.
					if (StringUtils.isBlank(issueDef.getTitle())) {
						issueDef.setTitle(issueDef.getIssueProduct().getTitle());
						try {
							ILPPersistenceManager.instance().getIssueDefDao().update(issueDef);
						} catch (java.sql.SQLException ex) {
							logger.error("Can't update topic : "+topic, ex);
						}
					}
					// store topic with updated all values
					try {
						ILPPersistenceManager.instance().getTopicDao().update(topic);
					} catch (java.sql.SQLException ex) {
						logger.error("Can't update topic : "+topic, ex);
					}
					// Only placed topics become previousTopic; an unresolved href leaves it
					// unchanged.
					previousTopic = topic;
				} else {
					logger.warn(String.format(Locale.ENGLISH,
							"Could not import resource with href: %s",
							href));
				}
			}
		}
	}


	/**
	 * For each classification type, reads the ilp attribute "classificationType_<code>" and links
	 * the names it lists.
	 */
	private void importTopicClassifications(ILPTopic topic, GDataXMLElement childElement, Namespace ilpNamespace) {
		for (ILPClassification.ClassificationType classificationType : ILPClassification.ClassificationType.values()) {
			String classificationsString = childElement.attributeForName_defaultValue("classificationType_"+classificationType.getCode(), ilpNamespace, null);
			if (StringUtils.isNotEmpty(classificationsString)) {
				linkTopicWithClassificationType(topic, classificationType,classificationsString);
			}
		}
	}

	private void linkTopicWithClassificationType(ILPTopic topic, ILPClassification.ClassificationType classificationType, String classificationsString) {
		// "a; b;;c" links "a", "b" and "c"; blank pieces are dropped.
		String[] split = classificationsString.split(";");
		for (String classificationName : split) {
			classificationName = classificationName.trim();
			if (classificationName.length() > 0) {
				topic.linkWithClassificationType_name(classificationType, classificationName);
			}
		}
	}

	/**
	 * Applies EPUB3 page-list links to topics. Each link's href is matched to a topic, and the
	 * link text is stored as its page number only when numeric, so "iv" is ignored. A failure
	 * outside the per-topic update is logged and ends the pass.
	 */
	private void processPageList(GDataXMLDocument document) {
	    try {
			ILPCourseManager courseManager = ILPCourseManager.instance();
	    	Map<String, String> namespacesDictionary = new HashMap<String, String>();
	    	namespacesDictionary.put("epub", NAMESPACE_EPUB3_NCX);
			namespacesDictionary.put("xhtml", NAMESPACE_XHTML);
			List<GDataXMLElement> pageList = document.nodesForXPath_namespaces("//xhtml:nav[@epub:type = 'page-list']", namespacesDictionary);
			if(pageList!=null && pageList.size()>0){
				GDataXMLElement pageTOCList = pageList.get(0);
				List<GDataXMLElement> pageTOCLinks = pageTOCList.nodesForXPath("xhtml:ol/xhtml:li/xhtml:a", namespacesDictionary);
				for (GDataXMLElement gDataXMLElement : pageTOCLinks) {
					String href = gDataXMLElement.attributeForName_defaultValue("href", null);
					String pageNumber = gDataXMLElement.stringValue();
					ILPTopic topic = courseManager.fetchTopicWithResourceHavingHRefIgnoreCase_issueOrFirstIssue(href, issueDef);
					if (topic!=null && StringHelper.isNumericString(pageNumber)) {
						topic.setPageNumber(pageNumber);
					}
					try {
						ILPPersistenceManager.instance().getTopicDao().update(topic);
					} catch (Exception ex) {
						logger.error("Can't update topic : "+topic, ex);
					}
				}
			}
		} catch (Exception e) {
			Helper.logActionText_withException("Could not process pageList on epub3 toc",e);
		}		
	}

	/**
	 * Removes the three topic markers wherever they occur. extractTagsFromTitle returns the
	 * markers present, in the fixed order level 4, part, preface, so a title can be rebuilt with
	 * its markers in front.
	 */
	private String removeTitleTags(String title) {
		return title.replace(ILPBookTypes.TOPIC_MARKER_LEVEL_4, "")
				.replace(ILPBookTypes.TOPIC_MARKER_PART, "")
				.replace(ILPBookTypes.TOPIC_MARKER_PREFACE, "");
	}

	private String extractTagsFromTitle(String title) {
		StringBuffer sb = new StringBuffer();
		sb.append(title.contains(ILPBookTypes.TOPIC_MARKER_LEVEL_4)?ILPBookTypes.TOPIC_MARKER_LEVEL_4:"");
		sb.append(title.contains(ILPBookTypes.TOPIC_MARKER_PART)?ILPBookTypes.TOPIC_MARKER_PART:"");
		sb.append(title.contains(ILPBookTypes.TOPIC_MARKER_PREFACE)?ILPBookTypes.TOPIC_MARKER_PREFACE:"");
		return sb.toString();
	}

	/**
	 * Accepts the number prefix of a title as access path only if it fits the nearest earlier
	 * topic with a non-empty path. Orders are searched from the topic's own order down to 0, and
	 * within one order from the last topic to the first. The first topic found decides: the
	 * candidate is kept when it is among that path's possible followers, when no followers are
	 * listed, or when it equals that path; otherwise "" is returned. Without such a topic, or
	 * without a number, the candidate is returned unchanged.
	 */
	public String extractAccessPathFromTitle_topic(String title,
			ILPTopic topic) {
		ILPCourseManager courseManager = ILPCourseManager.instance();
		// extract numeric access path prefix from the title
		String accessPathCandidate = StringHelper.extractPrefixNumber(title);
		if (accessPathCandidate.length() > 0) {
			// assumption: best order value is equal to topic.order
			int order = topic.getOrder();
			while (order >= 0) {
				try {
					List<ILPTopic> fetchTopicsWithOrder_issue = courseManager.fetchTopicsWithOrder_issue(order--, topic.getIssue());
					// strict policy: only allow valid accessPaths.
					// if the accessPath is invalid (does not follow the one above
					// it), then it's ignored.
					// only: topics with null, empty, or valid access paths will
					// have an accessPath.
					// iterate through list backwards, to make sure the best
					// access path is found first
					for (int i = fetchTopicsWithOrder_issue.size(); i > 0; --i) {
						ILPTopic orderedTopic = fetchTopicsWithOrder_issue.get(i - 1);
						if (orderedTopic != null && orderedTopic.getAccessPath() != null) {
							String topicAccessPath = orderedTopic
									.getAccessPath();
							if (topicAccessPath.length() > 0) {
								List<String> possibleFollowingAccessPaths = StringHelper
										.possibleFollowingAccessPaths(topicAccessPath);
								if ((possibleFollowingAccessPaths.size() == 0)
										|| possibleFollowingAccessPaths
												.contains(accessPathCandidate)) {
									return accessPathCandidate;
								}
								if (accessPathCandidate.equals(topicAccessPath)) {
									return accessPathCandidate;
								} else {
									return "";
								}
							}
						}
					}
				} catch (PersistenceException ex) {
					// order was already decremented by the fetch, so order + 1 is the order whose
					// lookup failed.
					String message = String
							.format(Locale.ENGLISH,
									"Can't fetchTopicWithOrder with CourseManager. order: %d,  issue: %s",
									order + 1, topic.getIssue(), ex);
					logger.error(message);
				}
			}
		}
		return accessPathCandidate;
	}

	/**
	 * With no previous topic the result is "1"; otherwise it is the path following the previous
	 * one at the topic's level. A blank result for a level 1 topic without a parent falls back to
	 * "1".
	 */
	public String generateAccessPathForTopic(ILPTopic topic, ILPTopic previousTopic) {
		String returned = "1";
		if (previousTopic == null) {
			return returned;
		}
		returned = StringHelper.followingAccessPath(previousTopic
				.getAccessPath(), topic.getLevel(), ".");
		if (StringUtils.isBlank(returned) && topic.getLevel().intValue()==1 && topic.getParent()==null) {
			returned = "1";
		}
		return returned;
	}

	/**
	 * Dispatches on the root element's local name: container, package (OPF), or ncx/html (toc);
	 * any other root is logged and ignored.
	 */
	public void handleDocument(GDataXMLDocument document) throws DataException {
		String rootElementName = document.getRootElement().getLocalName();
		if ("container".equals(rootElementName)) {
			continueWithContainer(document);
		} else if ("package".equals(rootElementName)) {
			continueWithOPF(document);
		} else if ("ncx".equals(rootElementName) || "html".equals(rootElementName)) {
			continueWithToc(document);
		} else {
			logger.error(String.format(Locale.ENGLISH,
					"Undefined rootElement %s. Ignoring", document.getRootElement()
							.getName()));
		}
	}

	/**
	 * Publishes the current issue as the only imported issue and lets the delegate run its own
	 * post-processing.
	 */
	public void postProcessEBook() {
		logger.debug("Post processing ebook");
		importedIssues = new ArrayList<ILPIssueDef>();
		importedIssues.add(getIssueDef());
		if (readerDelegate != null) {
			readerDelegate.ePubReaderHandlePostprocess(this);
		}
	}

	public void handleError(NSError error) {
		handleError_messageCode(error, "message.epub.fileContentError");
	}

	/**
	 * After the base class's handling, the error and message code go to the delegate, which must
	 * be set.
	 */
	public void handleError_messageCode(NSError error, String messageCode) {
		super.handleError_messageCode(error, messageCode);
		this.readerDelegate.ePubReader_didFailWithError_messageCode(this, error, messageCode);
	}

	/**
	 * Download failures are only logged. The unzip step still runs and reports a missing or tiny
	 * file as a failure.
	 */
	public void grabURL_intoFile(URL fileURL, String targetFile) {
		// download fileURL and store at targetFile
		setActivity(String.format(Locale.ENGLISH, "%s %s",
				LocalizedString.getInstance().lookup("label.progress.loading"),
				issueDef.getEProduct().getTitle()));
		setProgress(0f);
		try {
			downloadUtility.downloadFile(fileURL,
					targetFile, progressDelegate, getDownloadTimeoutSecs());
		} catch (IOException e) {
			logger.error("Failed to download file: "
					+ StringHelper.removeURLParams(fileURL) + " Exception: "
					+ StringHelper.removeURLParams(e.getMessage()));
		}
		setProgress(0f);
		// begin next step (unzipping)
		continueWithUnzipEPub(targetFile);
	}

	public String getDownloadUsername() {
		return downloadUsername;
	}

	public void setDownloadUsername(String downloadUsername) {
		this.downloadUsername = downloadUsername;
	}

	public String getDownloadPassword() {
		return downloadPassword;
	}

	public void setDownloadPassword(String downloadPassword) {
		this.downloadPassword = downloadPassword;
	}

	public ILPIssueDef getIssueDef() {
		return issueDef;
	}

	public void setIssueDef(ILPIssueDef issueDef) {
		this.issueDef = issueDef;
	}

	public ILPTopicDefinition getTopicDefinition() {
		return topicDefinition;
	}

	public void setTopicDefinition(ILPTopicDefinition topicDefinition) {
		this.topicDefinition = topicDefinition;
	}

	public boolean isAddPageNavigation() {
		return addPageNavigation;
	}

	public void setAddPageNavigation(boolean addPageNavigation) {
		this.addPageNavigation = addPageNavigation;
	}

	public List<ILPIssueDef> getImportedIssues() {
		return importedIssues;
	}

	public void setImportedIssues(List<ILPIssueDef> importedIssues) {
		this.importedIssues = importedIssues;
	}

	/**
	 * A value from the setter, or one computed earlier, is kept. Only 0 together with a known file
	 * size triggers the calculation through ILPBaseSettingsHelper.
	 */
	public int getDownloadTimeoutSecs() {
		if (downloadTimeoutSecs == 0 && topicDefinition.getFileSizeBytes() != null) {
			downloadTimeoutSecs = ILPBaseSettingsHelper.instance()
				.calculateDownloadTimeoutSecsForFileSize(topicDefinition.getFileSizeBytes().longValue());
		}
		return downloadTimeoutSecs;
	}

	public void setDownloadTimeoutSecs(int downloadTimeoutSecs) {
		this.downloadTimeoutSecs = downloadTimeoutSecs;
	}

	/**
	 * Strategies, selected by code, for deriving topic access paths and titles during the toc
	 * walk.
	 */
	public enum AccessPathExtractionStrategy { 
		ACCESSPATH_EXTRACTION_STRATEGY_NONE("none"), 
		ACCESSPATH_EXTRACTION_STRATEGY_AUTO_NUMBER("autoNumber"),
		ACCESSPATH_EXTRACTION_STRATEGY_ORDERED_FROM_TITLE("orderedFromTitle"), 
		ACCESSPATH_EXTRACTION_STRATEGY_ANY_FROM_TITLE("anyFromTitle"), 
		ACCESSPATH_EXTRACTION_STRATEGY_GENERATE_NUMBERS("generateNumbers");

		private String code;
		private AccessPathExtractionStrategy(String s) {
			code = s;
		}

	    public String getCode(){ return code; }
	    
	    /**
	     * Filled once in the static block with every constant, keyed by its code.
	     */
	    private static final Map<String, AccessPathExtractionStrategy> lookup = new HashMap<>();

	    static
	    {
	      for (AccessPathExtractionStrategy accessPathExtractionStrategy : EnumSet.allOf(AccessPathExtractionStrategy.class))
	        lookup.put(accessPathExtractionStrategy.getCode(), accessPathExtractionStrategy);
	    }

	    /**
	     * A blank or unknown code falls back to NONE: "autoNumber" gives AUTO_NUMBER, while "xyz"
	     * gives NONE.
	     */
	    public static AccessPathExtractionStrategy get(String code) { 
	    	if (StringUtils.isBlank(code)) {
	    		return ACCESSPATH_EXTRACTION_STRATEGY_NONE;
	    	}
	        AccessPathExtractionStrategy op = lookup.get(code);
	        if (op==null) {
	        	return ACCESSPATH_EXTRACTION_STRATEGY_NONE;
	        }
	        return op;  
		}
	};

	/**
	 * True for versions from 1.99 up to below 3, such as 2.0 or 2.01.
	 */
	private boolean isEPUB2() {
		if (epubVersion == 0) {
			logger.warn("No epubVersion detected!!");
		}
		return epubVersion >= 1.99 && epubVersion < 3;
	}
	
	/**
	 * True for 2.99 and above, such as 3.0 or 3.1.
	 */
	private boolean isEPUB3() {
		if (epubVersion == 0) {
			logger.warn("No epubVersion detected!!");
		}
		return epubVersion >= 2.99;
	}

}
