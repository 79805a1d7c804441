/*
 * Reads, builds and rewrites an unpacked EPUB folder. It parses content.opf (manifest and spine)
 * and the table of contents (an EPUB 2 NCX navMap or an EPUB 3 XHTML nav) into in-memory element
 * trees, and edits those trees when topic files are added, positioned, classified or deleted. It
 * then writes the trees back and zips the folder into an .epub with the mimetype entry first. The
 * two trees live in contentOpfRoot and tocRoot; most toc and opf queries go through
 * getOrInitTocRoot, getTocNavMapArray and getNodesInContentOpfForXpath, and branch on
 * isEPUB2/isEPUB3, which read the version from content.opf while it is still zero. Paths come from
 * getContentOpfFile (via META-INF/container.xml) and getTocFile (the manifest's toc item), and
 * most hrefs read from either file pass through resolveInUnpackedEpubFolder. Edits stay in memory
 * until writeToc, writeContentOpf or writeFiles runs, and packageEpub zips what is on disk, so
 * writeAndPackageEpub writes first.
 */
package ch.miretec.ilp.book.ep;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.GDataXMLAttribute;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.GDataXMLException;
import ch.miretec.ilp.base.gdata.LocalEntityResolver;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.UnZip;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.CDATA;
import org.jdom2.Namespace;

/**
 * Works on the inherited inputFile, outputFile, unpacked, unpackedEpubWorkFolder and
 * contentOpfRoot fields directly, alongside its own toc and path caches.
 */
@SuppressWarnings("unused")
public class ILPEPubManager extends ILPAbstractPubManager {

	/**
	 * Joins and splits multi-valued topic classification attributes, e.g. values A and B are
	 * stored as 'A;B'.
	 */
	private static final String ATTRIBUTE_VALUE_SEPARATOR_TOPIC_CLASSIFICATION = ";";
	/**
	 * Local name of the ilp-namespaced attribute read by retrieveHeading1Attribute: on EPUB 2 it
	 * sits on navLabel, on EPUB 3 on the nav point itself. initialiseToc repairs toc files where
	 * this attribute runs straight into ilp:classification.
	 */
	public static final String ATTRIBUTE_NAME_TOC_POINTS_HEADING1 = "heading1";

	/*
	 * ###########################
	 * EPUB-CONFIGURATION-FILES
	 * ###########################
	 */

	public static final String DIR_NAME_EPUB_3_IMAGES = "image";

	//Namespaces
	private static final String ILP_NAMESPACE_PREFIX="ilp";
	private static final String ILP_NAMESPACE_URI="http://miretec.ch/schemas/2016/ilp";
	/**
	 * Namespace of the custom attributes this class puts on toc entries (page numbers,
	 * classifications, node ids, topic references, anchor destinations); createTocFile declares it
	 * on the html root so they serialise with the ilp prefix.
	 */
	public static final Namespace ILP_NAMESPACE = Namespace.getNamespace(ILP_NAMESPACE_PREFIX, ILP_NAMESPACE_URI);

	public static final String XML_ELEMENT_NAME_TOC_HTML="html";
	public static final String XML_ELEMENT_NAME_TOC_BODY="body";
	public static final String XML_ELEMENT_NAME_TOC_HEAD="head";
	public static final String XML_ELEMENT_NAME_TOC_TITLE="title";

	public static final String XML_ELEMENT_NAME_OPF_META="meta";
	public static final String XML_ELEMENT_NAME_TOC_NAV="nav";

	/**
	 * XPath 1.0 selecting elements that carry an id and whose qualified name starts with 'h', plus
	 * a elements with an id. The test uses name(), so html, head or hr with an id also match, and
	 * prefixed element names would have to start with the prefix instead.
	 */
	public static final String ANCHOR_DESTINATIONS_XPATH = "//*[(starts-with(name(), 'h') and @id) or (name()='a' and @id)]";

	//EPUB-Paths
	public static final String FILE_NAME_OPTIONAL_EPUB_3_NODE_CONFIG = "nodeconfig.xml";
	/**
	 * Name of the classpath resource copied to the folder root by createAndAddMimetypeFile; when
	 * packaging, zipDirectory writes its own fixed mimetype entry and leaves this file out.
	 */
	public static final String FILE_NAME_EPUB_3_MIMETYPE = "mimetype";
	public static final String FILE_NAME_EPUB_3_ENCRYPTION_XML = "encryption.xml";
	public static final String FILE_NAME_EPUB_3_TEMPLATE_ENCRYPTION = "encryption.xml";
	public static final String DIR_NAME_RESOURCES_TEMPLATES="templates";

	/**
	 * Default toc names used by getTocFile when no manifest item is recognised as the toc: toc.ncx
	 * for EPUB 2, toc.xhtml for EPUB 3, both inside topicFilesFolderInUnpackedEpub.
	 */
	public static final String FILE_NAME_EPUB2_TOC="toc.ncx";
	public static final String FILE_NAME_EPUB3_TOC="toc.xhtml";

	private static final String ATTRIBUTE_NAME_OPF_TOC_ITEM_PROPERTIES = "properties";
	private static final String ATTRIBUTE_VALUE_OPF_TOC_ITEM_PROPERTIES = "nav";
	private static final String NAMESPACE_EPUB_XML_SCHEMA_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * NCX reading-order attribute; fileWithPlayOrder, smoothPlayorder and setCorrectPlayOrder read
	 * and rewrite it, and entries without it count as 0.
	 */
	private static final String TOC_ATTRIBUTE_NAME_PLAY_ORDER = "playOrder";
	public static final String TOC_ATTRIBUTE_NAME_NODE_ID = "nodeId";
	public static final String TOC_ATTRIBUTE_NAME_TOPIC_REFERENCE = "topicReference";

	//Logger
	static ILogger logger=ILPLogManager.getLogger(ILPEPubManager.class);

	//Namespaces (EPUB-related)
	
	public static String NAMESPACE_EPUB_OPF = "http://www.idpf.org/2007/opf";	//Namespace EPUB2+3, E3 Package-file, E2 Package-file
	public static String NAMESPACE_EPUB_DC = "http://purl.org/dc/elements/1.1/";	//Namespace DC extension file 1.1
	public static String NAMESPACE_EPUB_DCTERMS = "http://purl.org/dc/terms/";	//Namespace DC extension file
	public static String NAMESPACE_EPUB2_NCX = "http://www.daisy.org/z3986/2005/ncx/";	//Namespace E2 Toc-file
	public static String NAMESPACE_EPUB3_NCX = "http://www.idpf.org/2007/ops";	//Namespace E3 Toc-file
	public static String NAMESPACE_XML_ENCRYPTION = "http://www.w3.org/2001/04/xmlenc#";	//Namespace XML for encryption.xml documents

	public static String NAMESPACE_EPUB_CALIBRE = "http://calibre.kovidgoyal.net/2009/metadata";
	public static String NAMESPACE_XHTML = "http://www.w3.org/1999/xhtml";
	public static String NAMESPACE_XMLNS = "http://www.w3.org/2000/xmlns/";
	public static String NAMESPACE_XLINK = "http://www.w3.org/1999/xlink";
	public static String NAMESPACE_SVG = "http://www.w3.org/2000/svg";

	/**
	 * Manifest media types isNcxItem uses to spot the toc item: the NCX type for EPUB 2, and for
	 * EPUB 3 the XHTML type together with properties equal to OPF_PROPERTIES_NCX_EPUB3.
	 */
	public static String OPF_MEDIA_TYPE_NCX_EPUB2 = "application/x-dtbncx+xml";
	public static String OPF_MEDIA_TYPE_NCX_EPUB3 = "application/xhtml+xml";
	public static String OPF_PROPERTIES_NCX_EPUB3 = "nav";

	//EPUB-Location specific settings
	private GDataXMLElement tocRoot; //Root element of toc file (ncx/xhtml) of current epub
	/**
	 * Changed only through setFixedLayout; checkIfFixedLayout computes its answer from content.opf
	 * and does not store it here.
	 */
	private boolean fixedLayout;
	/**
	 * Resolved lazily by getTocFile and cached; after setTocFile replaces it, getTocFile no longer
	 * consults content.opf.
	 */
	private File tocFile;
	/**
	 * Cached by getContentOpfFile on its first successful call; retrieveItemElemAndItsFile reads
	 * this field directly, so that call must have happened.
	 */
	private File contentOpfFile;
	/**
	 * Folder holding content.opf, against which manifest hrefs, nodeconfig.xml and deletion checks
	 * are resolved; set by getContentOpfFile when the folder exists, or by getBaseDir/setBaseDir.
	 */
	private File opfBaseDir;
	/**
	 * Created on the first createNodeConfigFile call as nodeconfig.xml under opfBaseDir and reused
	 * afterwards.
	 */
	private File nodeconfigFile;

	
	/**
	 * Stores the paths, and when the unpacked folder already holds files marks it unpacked and, if
	 * initialise is set, parses content.opf and then the toc; initialiseToc refuses to run unless
	 * unpacked is true, hence the order. A non-null unpackedFlag overrides the unpacked state at
	 * the end, even after parsing, so false for a filled folder leaves both trees loaded but
	 * isUnpacked false. Parse failures propagate as exceptions.
	 */
	public ILPEPubManager(File inputFileArg, File outputFileArg, File unpackedFolder, Boolean unpackedFlag, boolean initialise) throws Exception{
		//Values for super class:
		this.setInputFile(inputFileArg);
		this.setOutputFile(outputFileArg);
		this.setUnpackedEpubFolder(unpackedFolder);
		if(unpackedFolder!=null && unpackedFolder.exists() && unpackedFolder.list().length>0){
			this.setUnpacked(true);
			if(initialise){
				initialiseContentOpf();
				initialiseToc();
			}
		}

		if(unpackedFlag!=null){
			this.setUnpacked(unpackedFlag);
		}
	}

	/**
	 * Same as the four-argument form with no override, so the folder contents alone decide the
	 * unpacked state.
	 */
	public ILPEPubManager(File inputFileArg, File outputFileArg, File unpackedFolder) throws Exception{
		this(inputFileArg, outputFileArg, unpackedFolder, null);
	}

	/**
	 * Parses content.opf and the toc at once when the folder has files; the five-argument form
	 * with initialise false defers that.
	 */
	public ILPEPubManager(File inputFileArg, File outputFileArg, File unpackedFolder, Boolean unpackedFlag) throws Exception{
		this(inputFileArg, outputFileArg, unpackedFolder, unpackedFlag, true);
	}

	/**
	 * Builds a minimal EPUB 3 skeleton in the unpacked folder and returns true only if
	 * container.xml, content.opf and the toc were all created. withContent false selects EPUB 2,
	 * which is not built and returns false. Any exception is logged and yields false, leaving
	 * files created so far in place.
	 */
	public boolean createBasicUnpackedEpub(boolean withContent, String title, Properties properties) {
		try{

			//1. Mandantory: Mimetype-File hinzufügen
			//2. Default: Epub-Version 3
			//3. Default: Encrypt.XML im META-INF-Verz. hinzufügen
			//4. OEBPS-Verzeichnis erstellen
			//5. Content.OPF-Datei erstellen
			//6. Toc.xhtml erstellen
			//7. Bild-Verzeichnis erstellen


			if(withContent){
				this.setUnpacked(true);	//Enforced, because toc and content settings etc. depend on it!
				this.createAndAddMimetypeFile();

				// Set before the encryption and content.opf steps: getEncryptionFile returns null,
				// and createContentOpfFile and createTocFile build nothing, unless the version
				// reads as 3.
				this.setEpubVersion(3); //Default: EPUB3
				boolean resMetaInfContentXML = this.createAndAddMetaInfDirAndContentXML();
				this.createAndAddEncryptionFile();
				this.createOEBPSDir();
				// content.opf must be on disk before the toc step, because createTocFile calls
				// getTocFile, which parses content.opf into contentOpfRoot when that is null, and
				// then registers the toc in that manifest.
				boolean resContentOpf = this.createContentOpfFile(properties);
				boolean resToc = this.createTocFile(title);
				createImgDir();
				// The mimetype, encryption and directory steps throw on failure instead of
				// returning false, so their failures land in the catch below.
				return resMetaInfContentXML && resContentOpf && resToc;

			} else {
				this.setEpubVersion(2);

				logger.warn("Not implemented yet for epub 2");
				return false;
			}
		} catch(Exception e){
			logger.error("Could not create basic unpacked epub.", e);
			return false;
		}

	}

	/**
	 * Writes a nodeconfig.xml whose root is a course element with the given ids, holding in order
	 * the passed classification element, a classifications element built from the map, and an
	 * issue element wrapping node. The file goes to nodeconfigFile, is overwritten on each call,
	 * and write errors are only logged.
	 */
	public void addNodeconfigInformation(String mandant, String languageCode, String edition,
			ILPCourseDef courseDef, ILPIssueDef issueDef, GDataXMLElement node, Map<String, String> classifications, GDataXMLElement classification){
		GDataXMLElement course = createCourseElem(mandant, languageCode, edition, courseDef);
		course.addChild(classification);

		//Create classification element
		GDataXMLElement classificationsElement = createClassificationsElem(classifications);

		//Create issue element
		GDataXMLElement issue = createIssueElem(issueDef);
		//Add node to issue
		issue.addChild(node);
		//Add classifications to couse
		course.addChild(classificationsElement);
		//Add issue to course
		course.addChild(issue);

		//Add new course to nodeconfig
		GDataXMLDocument doc = new GDataXMLDocument(course);
		this.createNodeConfigFile(doc);
	}

	/**
	 * Adds one ilp-namespaced attribute per map entry, key as name and value as value, e.g.
	 * {level=2} gives ilp:level="2".
	 */
	public void addClassificationsToNavPoint(GDataXMLElement npoint, Map<String, String> classifications){

		for (Map.Entry<String, String> item : classifications.entrySet()) {
			GDataXMLAttribute attribute= new GDataXMLAttribute(item.getKey(), item.getValue());

			attribute.setNamespace(ILP_NAMESPACE);

			npoint.addAttribute(attribute);

			logger.debug("Added classification: "+item.getKey()+"="+item.getValue()+" to navPoint.");

		}
	}

	/**
	 * Maps each entry to a classification child with the key as name and the value as type; on an
	 * exception the element built so far is returned and the error is logged without its cause.
	 */
	private GDataXMLElement createClassificationsElem(Map<String, String> classifications) {
		GDataXMLElement classifications_element =  new GDataXMLElement("classifications");

		try {
			for (Map.Entry<String, String> item : classifications.entrySet()) {
				GDataXMLElement elem_classification =  new GDataXMLElement("classification");
				GDataXMLAttribute attrib_classification_name = new GDataXMLAttribute("name", item.getKey());
				GDataXMLAttribute attrib_classification_type = new GDataXMLAttribute("type", item.getValue());
				elem_classification.addAttribute(attrib_classification_type);
				elem_classification.addAttribute(attrib_classification_name);

				classifications_element.addChild(elem_classification);
			}
		} catch (Exception e) {
			logger.error("Could not create classifications element.");
		}

		return classifications_element;
	}

	/**
	 * Turns every property into an attribute of a new node element, converting keys and values
	 * with String.valueOf; the element is returned even when adding an attribute fails.
	 */
	private GDataXMLElement createNodeElem(Properties properties) {
		GDataXMLElement nodeElement=  new  GDataXMLElement("node");
		try {
			for (Map.Entry<Object, Object> o : properties.entrySet())
			{
				GDataXMLAttribute a = new GDataXMLAttribute(String.valueOf(o.getKey()), String.valueOf(o.getValue()));
				nodeElement.addAttribute(a);
			}
		} catch (Exception e) {
			logger.error("Could not add attributes to node-Element in Nodeconfig.xml", e);
		}
		return nodeElement;
	}

	/**
	 * A null issueDef throws inside the try and yields an empty issue element; other failures
	 * leave the attributes added before them.
	 */
	private GDataXMLElement createIssueElem(ILPIssueDef issueDef)
	{
		GDataXMLElement issueElement = new GDataXMLElement("issue");
		try {
			GDataXMLAttribute issueId= new GDataXMLAttribute("issueId", issueDef.getIssueId());
			GDataXMLAttribute issuerefernce= new GDataXMLAttribute("reference", issueDef.getReference());
			GDataXMLAttribute issueProductReference= new GDataXMLAttribute("productReference", issueDef.getProductReference());
			issueElement.addAttribute(issueId);
			issueElement.addAttribute(issuerefernce);
			issueElement.addAttribute(issueProductReference);
		} catch (Exception e) {
			logger.error("Could not add attributes to issue-Element in Nodeconfig.xml", e);
		}
		return issueElement;
	}

	/**
	 * Same pattern for the six course attributes; all are built before any is added, so a null
	 * courseDef yields an empty course element.
	 */
	private GDataXMLElement createCourseElem(String mandant, String languageCode, String edition, ILPCourseDef courseDef) {
		GDataXMLElement courseElement = new GDataXMLElement("course");
		try {
			GDataXMLAttribute mandant_attrib = new GDataXMLAttribute("mandant", mandant);
			GDataXMLAttribute productReference = new GDataXMLAttribute("productReference", courseDef.getProductReference());
			GDataXMLAttribute reference = new GDataXMLAttribute("reference", courseDef.getReference());
			GDataXMLAttribute courseId = new GDataXMLAttribute("courseId", courseDef.getCourseId());
			GDataXMLAttribute languageCode_attrib = new GDataXMLAttribute("languageCode", languageCode);
			GDataXMLAttribute edition_attrib = new GDataXMLAttribute("edition", edition);

			courseElement.addAttribute(mandant_attrib);
			courseElement.addAttribute(productReference);
			courseElement.addAttribute(reference);
			courseElement.addAttribute(courseId);
			courseElement.addAttribute(languageCode_attrib);
			courseElement.addAttribute(edition_attrib);

		} catch (Exception e) {
			logger.error("Could not add attributes to course-Element in Nodeconfig.xml", e);
		}
		return courseElement;
	}

	/**
	 * Writes the document to nodeconfigFile, creating that path under opfBaseDir on first use.
	 * With opfBaseDir still null the File constructor treats the parent as absent, so the path is
	 * nodeconfig.xml relative to the working directory.
	 */
	private void createNodeConfigFile(GDataXMLDocument nodeConfigElem){
	  if(nodeconfigFile==null) {
      nodeconfigFile = new File(opfBaseDir, "nodeconfig.xml");
    }
		try {
			nodeConfigElem.outputTo(nodeconfigFile, true);
		} catch (Exception e) {
			logger.warn("Unable to genereate nodeconfig.xml file", e);
		}
	}

  /**
   * Points at assets under opfBaseDir; the folder is not created here.
   */
  public File getAssetsDir() {
    return new File(opfBaseDir, "assets");
  }
  
  
	/**
	 * Creates OEBPS/image and any missing parents; forceMkdir throws IOException if a regular file
	 * is in the way.
	 */
	public void createImgDir() throws IOException {
		FileUtils.forceMkdir(getImgDir());
	}

  /**
   * Creates the OEBPS folder that topicFilesFolderInUnpackedEpub expects for EPUB 3.
   */
  public void createOEBPSDir() throws IOException {

    File newOEBPSDir=new File(getUnpackedEpubFolder(), "OEBPS");
    FileUtils.forceMkdir(newOEBPSDir);
  }
  

  /**
   * Returns the OEBPS path without checking that it exists.
   */
  public File retrieveOEBSDir() {
    File oebsDir = new File(getUnpackedEpubFolder(), "OEBPS");
    return oebsDir;

  }

	/**
	 * Needs isEPUB3 to be true, since getEncryptionFile returns null otherwise.
	 */
	public void createAndAddEncryptionFile() throws IOException{
		//Copy encryption.xml to "META-INF"-folder (unpacked epub):
		saveCopyOfResourceFileTo(FILE_NAME_EPUB_3_ENCRYPTION_XML, getEncryptionFile());
	}
  /**
   * Copies the mimetype template to the folder root; packaging replaces it with a fixed stored
   * entry.
   */
  public void createAndAddMimetypeFile() throws IOException{
    //Copy mimetype hidden file to unpacked epub root dir:
    saveCopyOfResourceFileToDir(FILE_NAME_EPUB_3_MIMETYPE, getUnpackedEpubFolder());
  }

  /**
   * The resource name doubles as the relative target path, so a resource under a sub path lands in
   * the same sub path of targetDirectory.
   */
  public void saveCopyOfResourceFileToDir(String resourceFilenameWithInternalPath, File targetDirectory) throws IOException {
    File newFile=new File(targetDirectory, resourceFilenameWithInternalPath);
    saveCopyOfResourceFileTo(resourceFilenameWithInternalPath, newFile);
  }


  /**
     * Saves a copy of a file included in the resources to the given target file
     * @param resourceFilenameWithInternalPath
     * @param targetFile
     * @throws IOException
     */
	private void saveCopyOfResourceFileTo(String resourceFilenameWithInternalPath, File targetFile) throws IOException {
		// Looks the name up from the class loader root, so it takes no leading slash; a missing
		// resource is only logged and the caller sees no error.
		InputStream resourceInputStream=this.getClass().getClassLoader().getResourceAsStream(resourceFilenameWithInternalPath);
		if(resourceInputStream!=null){
			//Create target file based on input-stream:
			String stringFileContent;
			try {
				stringFileContent = IOUtils.toString(resourceInputStream, "UTF-8");
			} finally {
				resourceInputStream.close();
			}

			// The content goes through a UTF-8 string, so the resource must be text;
			// FileUtils.write creates missing parent folders.
			FileUtils.write(targetFile, stringFileContent, "UTF-8");
			logger.debug("Saved file '"+ resourceFilenameWithInternalPath +"' successfully from resources to '"+ targetFile +"'");
		} else { //No Template available for given filename:
			logger.error("Could not add resource file. Did find template file in resources for filename: "+ resourceFilenameWithInternalPath);
		}
	}

  /**
   * Returns META-INF/encryption.xml for EPUB 3 and null otherwise, so callers must check the
   * version first.
   */
  public File getEncryptionFile() {
    if(!isEPUB3()){
      logger.warn("Encryption file exists only for epub 3. This is not epub 3, returning null.");
      return null;
    }
    return new File(getMetaInfDir(), FILE_NAME_EPUB_3_ENCRYPTION_XML);
  }


	/**
	 * OEBPS/image under the unpacked folder for either version; getFilePathInEpubForImgFilename
	 * searches a folder named img instead.
	 */
	public File getImgDir(){
		File oebpsDir=new File(this.getUnpackedEpubFolder(), "OEBPS");
		File imgDir=new File(oebpsDir, DIR_NAME_EPUB_3_IMAGES);
		return imgDir;
	}

	/**
	 * Builds the EPUB 3 toc skeleton (head with title, a toc nav and a page-list nav, each with an
	 * h2 but no list yet), registers it in the in-memory manifest, writes it, then reloads it into
	 * tocRoot. Returns true only if both the write and the reload succeed; for EPUB 2 nothing is
	 * built and false is returned after still trying to load an existing toc.
	 */
	private boolean createTocFile(String title) {
		boolean outputResult;
		boolean initTocReturn;
		try{
			if(isEPUB3()){
				//<html xmlns="http://www.w3.org/1999/xhtml"
				//      xmlns:epub="http://www.idpf.org/2007/ops">
				//<head>
				//    <title>Contents</title>
				//</head>

				Namespace nsXHTML = Namespace.getNamespace(NAMESPACE_XHTML);

				GDataXMLElement htmlElem=new GDataXMLElement(ILPEPubManager.XML_ELEMENT_NAME_TOC_HTML);
				htmlElem.setNamespace(nsXHTML);
				// Declares the epub prefix on the root so the epub:type attributes below serialise
				// with it.
				Namespace nsEpub=Namespace.getNamespace("epub", ILPEPubManager.NAMESPACE_EPUB3_NCX);
				htmlElem.addNamespaceDeclaration(nsEpub);
				htmlElem.addNamespaceDeclaration(ILP_NAMESPACE);

				GDataXMLElement headElem= new GDataXMLElement(XML_ELEMENT_NAME_TOC_HEAD);
				headElem.setNamespace(nsXHTML);
				htmlElem.addChild(headElem);

				GDataXMLElement titleElem=new GDataXMLElement(XML_ELEMENT_NAME_TOC_TITLE);
				titleElem.setNamespace(nsXHTML);
				titleElem.setStringValue(title);
				headElem.addChild(titleElem);

				//<body>
				GDataXMLElement bodyElem=new GDataXMLElement(XML_ELEMENT_NAME_TOC_BODY);
				bodyElem.setNamespace(nsXHTML);
				htmlElem.addChild(bodyElem);

				//<nav epub:type='toc' id='toc'>
				GDataXMLElement tocNavElem=new GDataXMLElement(XML_ELEMENT_NAME_TOC_NAV);
				tocNavElem.setNamespace(nsXHTML);
				tocNavElem.addAttribute(new GDataXMLAttribute("id", "toc"));
				GDataXMLAttribute attributeRole= new GDataXMLAttribute("type", "toc");
				// Placed in the ops namespace, giving epub:type="toc", which the XPath queries
				// such as getAllAElementsInTocNav select on.
				attributeRole.setNamespace(nsEpub);
				tocNavElem.addAttribute(attributeRole);

				GDataXMLElement heading=new GDataXMLElement("h2");
				heading.setNamespace(nsXHTML);
				heading.setStringValue("Contents");
				tocNavElem.addChild(heading);
				bodyElem.addChild(tocNavElem);

				//<nav epub:type='page-list'>
				GDataXMLElement pageListeElem=new GDataXMLElement(XML_ELEMENT_NAME_TOC_NAV);
				pageListeElem.setNamespace(nsXHTML);
				GDataXMLAttribute attributeTypePagelist= new GDataXMLAttribute("type", "page-list");
				attributeTypePagelist.setNamespace(nsEpub);
				pageListeElem.addAttribute(attributeTypePagelist);

				GDataXMLElement heading2=new GDataXMLElement("h2");
				heading2.setNamespace(nsXHTML);
				heading2.setStringValue("Pagelist");
				pageListeElem.addChild(heading2);

				bodyElem.addChild(pageListeElem);


				GDataXMLDocument doc=GDataXMLDocument.initWithRootElement(htmlElem);

				// create new file within OpfDirHref and write it

				File newTocFile=this.getTocFile();
				// getTocFile on the line before has loaded contentOpfRoot when needed, which this
				// call requires; only the in-memory manifest changes, reaching disk when
				// writeContentOpf or writeFiles runs.
				this.addTocEntryToContentOpfForFile(newTocFile);
				// Save toc
				outputResult = doc.outputTo(newTocFile,true);
			} else {
				logger.warn("Could not create toc file, not implemented for epub 2 yet.");
				outputResult = false;
			}
			// Reloads from disk so tocRoot is the parsed file rather than the built tree, with
			// initialiseToc's heading1 repair applied.
			initTocReturn=initialiseToc();
		} catch(Exception e){
			logger.error("Could not create toc file.", e);
			return false;
		}
		return outputResult && initTocReturn;
	}

	/**
	 * Writes a fresh EPUB 3 package document with metadata, an empty manifest and an empty spine
	 * to getContentOpfFile(), replacing any existing file. contentOpfRoot is not updated here; a
	 * later getTocFile or initialiseContentOpf loads it. EPUB 2 returns false.
	 */
	@Override
	protected boolean createContentOpfFile(Properties properties) {
		try{
			if(isEPUB3()){
				//<package xmlns="http://www.idpf.org/2007/opf" version="3.0" unique-identifier="PrimaryID">
				GDataXMLElement packageElement = new GDataXMLElement("package");
				packageElement.addAttribute(new GDataXMLAttribute("version", "3.0"));
				// Must match the id of the dc:identifier from createAndAddOPFMetadataElement,
				// which is only created when an identifier property is present.
				packageElement.addAttribute(new GDataXMLAttribute("unique-identifier", "PrimaryID"));

				Namespace nsOpf=Namespace.getNamespace(NAMESPACE_EPUB_OPF);
				packageElement.setNamespace(nsOpf);

				createAndAddOPFMetadataElement(packageElement, nsOpf, properties);

				GDataXMLElement manifestElement = new GDataXMLElement("manifest");
				manifestElement.setNamespace(nsOpf);

				packageElement.addChild(manifestElement);

				GDataXMLElement spineElement = new GDataXMLElement("spine");
				spineElement.setNamespace(nsOpf);

				packageElement.addChild(spineElement);

				// Save content.opf
				return GDataXMLDocument.initWithRootElement(packageElement).outputTo(getContentOpfFile(), true);
			}
			logger.warn("Could not create content opf file, not implemented for epub 2 yet.");
			return false;
		} catch(Exception e){
			logger.error("Could not create content opf file.", e);
			return false;
		}
	}


	/**
	 * Appends a metadata element with opf, dc and dcterms prefixes declared, a dcterms:modified
	 * stamp for the current time, and dc elements for known property keys. Keys are renamed on the
	 * way: langCode becomes dc:language, courseTitle dc:title, version dc:isVersionOf; absent or
	 * blank values produce no element.
	 */
	public void createAndAddOPFMetadataElement(GDataXMLElement packageElement, Namespace nsOpf, Properties properties) {

		//    <metadata xmlns:opf="http://www.idpf.org/2007/opf"
		//              xmlns:dc="http://purl.org/dc/elements/1.1/"
		//              xmlns:dcterms="http://purl.org/dc/terms/">
		GDataXMLElement metadataElement = new GDataXMLElement("metadata");
		metadataElement.setNamespace(nsOpf);

		Namespace nsOpfNamespaceDeclaraition=Namespace.getNamespace("opf", NAMESPACE_EPUB_OPF);
		metadataElement.addNamespaceDeclaration(nsOpfNamespaceDeclaraition);
		metadataElement.addNamespaceDeclaration(Namespace.getNamespace("dc", NAMESPACE_EPUB_DC));
		metadataElement.addNamespaceDeclaration(Namespace.getNamespace("dcterms", NAMESPACE_EPUB_DCTERMS));

		packageElement.addChild(metadataElement);

		//        <meta property="dcterms:modified">...</meta>
		//Required
		GDataXMLElement dcElementTime= new GDataXMLElement("meta");
		// Formats the current instant as yyyy-MM-dd'T'HH:mm:ss with a literal Z, the form EPUB 3
		// requires for dcterms:modified; the UTC zone must be set before formatting or local time
		// would carry the Z.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.GERMAN);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = new Date();
		GDataXMLAttribute property = new GDataXMLAttribute("property","dcterms:modified");
		dcElementTime.setStringValue(sdf.format(date));
		dcElementTime.addAttribute(property);
		dcElementTime.setNamespace(nsOpf);
		metadataElement.addChild(dcElementTime);

		// Without properties only the modification stamp is written, so the package has no title,
		// language or identifier.
		if(properties!=null){
			//Fill in each attribute found in properties:
			addContentOpfDCMetadataElement(properties.getProperty("publisher"), "publisher", metadataElement);
			addContentOpfDCMetadataElement(properties.getProperty("langCode"), "language", metadataElement);
			addContentOpfDCMetadataElement(properties.getProperty("creator"), "creator", metadataElement);
			addContentOpfDCMetadataElement(properties.getProperty("courseTitle"), "title", metadataElement);
			addContentOpfDCMetadataElement(properties.getProperty("date"), "date", metadataElement);

			//versionOf / Version
			addContentOpfDCMetadataElement(properties.getProperty("version"), "isVersionOf", metadataElement);

			//contributor - Editor / Bearbeiter (optional)
			GDataXMLAttribute attrRole = new GDataXMLAttribute("role", "bkp");
			// Uses the opf prefix declared on metadata, giving opf:role="bkp" on dc:contributor.
			attrRole.setNamespace(nsOpfNamespaceDeclaraition);
			addContentOpfDCMetadataElement(properties.getProperty("contributor"), "contributor", metadataElement, attrRole);

			//Identifier with id="PrimaryID"
			GDataXMLAttribute attrID = new GDataXMLAttribute("id", "PrimaryID");
			// id PrimaryID ties this identifier to unique-identifier on the package element.
			addContentOpfDCMetadataElement(properties.getProperty("identifier"), "identifier", metadataElement, attrID);
		}

	}

	/**
	 * Shortcut with no extra attribute.
	 */
	private void addContentOpfDCMetadataElement(String strValue, String elementName, GDataXMLElement target) {
		addContentOpfDCMetadataElement(strValue, elementName, target, null);
	}

	/**
	 * Adds a dc element with the value as CDATA, optionally with the given attribute. Blank values are skipped.
	 */
	private void addContentOpfDCMetadataElement(String strValue, String elementName, GDataXMLElement target, GDataXMLAttribute attr) {
		if(StringHelper.isBlank(strValue)){
			return;
		}

		GDataXMLElement elem= new GDataXMLElement(elementName);
		elem.setNamespace(Namespace.getNamespace("dc", NAMESPACE_EPUB_DC));
		// Each call creates a new element, so two calls for the same name give two elements.
		elem.addTextAsCData(strValue);
		target.addChild(elem);
		if(attr!=null){
			elem.addAttribute(attr);
		}
	}

	/**
	 * Deletes and recreates the work folder, unzips inputFile into it, marks it unpacked and
	 * parses content.opf; the toc is not parsed here and is loaded on first use through
	 * getOrInitTocRoot. Any failure, including a content.opf that does not parse, returns false
	 * and may leave a partly filled folder.
	 */
	public boolean unpackageEpub()  {
		try{
			//Should do following:
			//0. Delete previous work folder
			//1. Create folder
			//2. Unzip inputFile-epub to unzipFolder

			//Reset folder:
			FileHelper.deleteDirectory(unpackedEpubWorkFolder);
			FileHelper.createDirectory(unpackedEpubWorkFolder);

			//Unzip parent inputFile-epub:

			logger.info("Unpacking epub file '"+inputFile+"' to folder '"+unpackedEpubWorkFolder+"'.");
			UnZip.unzip(inputFile, unpackedEpubWorkFolder);
			setUnpacked(true);
			initialiseContentOpf();
			return true;
		}catch(Exception e){
			//Couldn't unpack
			logger.error("Could not unpack epub: '"+inputFile+"' into folder '"+unpackedEpubWorkFolder+"'.", e);
			return false;
		}
	}

	/**
	 * Packaging runs even when writing fails, so the zip may hold older files; the result is true
	 * only if both steps succeed.
	 */
	public boolean writeAndPackageEpub(){
		boolean filesWritten = writeFiles();
		boolean packaged = packageEpub();
		return filesWritten && packaged;
	}

	/**
	 * Zips unpackedEpubWorkFolder into outputFile and logs its size, warning above 104857600 bytes
	 * (100 × 1024 × 1024). Returns zipDirectory's result; an exception while zipping or reading
	 * the size gives false.
	 */
	public boolean packageEpub(){
		try{

			logger.info("Packing files in folder '"+unpackedEpubWorkFolder+"' to epub file '"+outputFile+"'.");
			boolean hasZipped = zipDirectory(unpackedEpubWorkFolder, outputFile);
			long sizeOf = FileUtils.sizeOf(outputFile);
			//Warn, if size is bigger than 100 mb:
			if (sizeOf > 104857600) {
				logger.warn("!!!!! WARNING: HUGE FILE SIZE OF EPUB. VERIFY IMAGES. " + "File size of " + outputFile + " is: " + ConverterUtil.readableFileSize(sizeOf));
			} else {
				logger.info("File size of " + outputFile + " is: " + ConverterUtil.readableFileSize(sizeOf));
			}
			return hasZipped;

		} catch(Exception e){
			//Couldn't compress epub
			logger.error("Could not pack files in folder : '"+unpackedEpubWorkFolder+"' into file '"+outputFile+"'.", e);
			return false;
		}
	}

	/**
	 * Lists every regular file below dir, moves the mimetype file to the front, writes the fixed
	 * mimetype entry, drops that file so it is not added twice, then stores each remaining file
	 * under its path relative to dir. Only IOException is caught here and printed; other
	 * exceptions, such as get(0) on an empty folder, reach packageEpub's handler.
	 */
	private boolean zipDirectory(File dir, File zipDirName) {
		try {
			List<String> filesListInDir = new ArrayList<String>();
			populateFilesList(dir, filesListInDir);
			//At first Mimetype shall be added:
			findMimeType(filesListInDir);
			//now zip files one by one
			//create ZipOutputStream to write to the zip file
			FileOutputStream fos = new FileOutputStream(zipDirName);
			ZipOutputStream zos = new ZipOutputStream(fos);
			//Put mimetype in ZIP at first
			writeMimeType(zos);
			//Remove first 'mimetype' since manually added:
			if(filesListInDir.get(0).contains("mimetype"))
				filesListInDir.remove(0);
			for (String filePath : filesListInDir) {
				//for ZipEntry we need to keep only relative file path
				ZipEntry ze = new ZipEntry(filePath.substring(dir.getAbsolutePath().length() + 1, filePath.length()));
				// Entry names cut the dir path plus one separator off each listed path; the
				// backslash swap in populateFilesList keeps the length, so the cut stays aligned.
				// Example: dir /w and file /w/OEBPS/a.xhtml give OEBPS/a.xhtml.
				zos.putNextEntry(ze);
				//read the file and write to ZipOutputStream
				FileInputStream fis = new FileInputStream(filePath);
				// Copies in 1 KB chunks; these entries use the stream's default DEFLATED method.
				byte[] buffer = new byte[1024];
				int len;
				while ((len = fis.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}
				zos.closeEntry();
				fis.close();
			}
			// Closing zos writes the central directory and closes fos with it.
			zos.close();
			fos.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Adds a stored, uncompressed mimetype entry holding application/epub+zip, which the EPUB
	 * container format requires as the first entry. The entry is left open; the next putNextEntry
	 * in zipDirectory closes it.
	 */
	private boolean writeMimeType(ZipOutputStream zos) {
		try {
			ZipEntry mimetypeEntry = null;
			byte[] byteArray = "application/epub+zip".getBytes("UTF-8");
			//The mimetype content is fixed, it is not read from the unpacked folder
			mimetypeEntry = new ZipEntry("mimetype");
			mimetypeEntry.setMethod(ZipEntry.STORED);
			// STORED entries need size, compressed size and CRC before putNextEntry; 20 is the
			// byte length of application/epub+zip, and ZipOutputStream checks the CRC given here
			// against the bytes written when the entry closes.
			mimetypeEntry.setSize(20);
			mimetypeEntry.setCompressedSize(20);
			mimetypeEntry.setCrc(0x2CAB616F);
			zos.putNextEntry(mimetypeEntry);
			zos.write(byteArray);
			return true;
		} catch (IOException e) {
			logger.error("Could write mimetype" + e);
		}
		return false;
	}

	/**
	 * Moves the path whose file name contains mimetype and does not start with a dot to index 0;
	 * with several matches the last one wins. Example: [/w/OEBPS/a.xhtml, /w/mimetype] becomes
	 * [/w/mimetype, /w/OEBPS/a.xhtml].
	 */
	private void findMimeType(List<String> filesListInDir) {
		String mediaFileToExclude = null;
		int removeIndex = 0;
		for (String path : filesListInDir) {
			//Extract fileName from path:
			String filename = StringHelper.extractTrailingString_after(path, "/");
			// Splits on '/', relying on populateFilesList having turned backslashes into slashes.
			if (filename.contains("mimetype") && !filename.startsWith(".")) {
				//Mimetype matched
				removeIndex = filesListInDir.indexOf(path);
				mediaFileToExclude = path;
			}
		}
		//Move detected 'mimetype' to the front of the list:
		if(mediaFileToExclude!=null){
			// Removing by index before inserting at 0 keeps the index pointing at the matched
			// entry.
			filesListInDir.remove(removeIndex);
			filesListInDir.add(0, mediaFileToExclude);
		}
	}

	/**
	 * Adds absolute paths of regular files depth-first, with backslashes replaced by slashes and
	 * one leading backslash removed; anything not a file is recursed into. listFiles returns null
	 * for a path that is not a readable directory, which makes the loop throw.
	 */
	private void populateFilesList(File dir, List<String> filesListInDir) throws IOException {
		File[] files = dir.listFiles();
		for (File file : files) {
			if (file.isFile()) {
				String substring = StringUtils.removeStart(file.getAbsolutePath(), "\\");
				substring = StringUtils.replace(substring, "\\", "/");
				filesListInDir.add(substring);
			} else {
				populateFilesList(file, filesListInDir);
			}
		}
	}

	/**
	 * Writes the toc before content.opf and runs both regardless of the first result; true only if
	 * both succeed.
	 */
	public boolean writeFiles(){
		boolean tocWritten = writeToc();
		boolean contentOpfWritten = writeContentOpf();
		return tocWritten && contentOpfWritten;
	}
	
	/**
	 * Parses content.opf with the local entity resolver into contentOpfRoot and reads the package
	 * version as a float, 2 when absent, e.g. version="3.0" sets 3.0. Parse errors are rethrown as
	 * ILPEpubManagerException.
	 */
	private void initialiseContentOpf() throws Exception{
		try {
			final LocalEntityResolver resolver = LocalEntityResolver.getInstance();
			contentOpfRoot = new GDataXMLDocument(getContentOpfFile(), resolver).getRootElement();
		} catch (GDataXMLException e) {
			logger.error("Could not parse content opf as xml doc.", e);
			throw new ILPEpubManagerException("Could not initaliseContent opf", e);
		}
		setEpubVersion(contentOpfRoot.attributeFloatForName_defaultValue("version", 2f));
	}
	
	/**
	 * Serialises tocRoot to getTocFile(), replacing the file; the root is detached first so it can
	 * become the root of a new document.
	 */
	public boolean writeToc(){
		// A toc that was never loaded holds no changes to write.
		if (tocRoot == null) {
			return true;
		}
		File file = new File(getTocFile().getAbsolutePath());
		try {
			tocRoot.detach();
			GDataXMLDocument document = new GDataXMLDocument(tocRoot);
			logger.debug("Writing toc: "+file);
			return document.outputTo(file, true, true);
		} catch (Exception e) {
			logger.error("Could not write modified toc file '"+file+"'", e);
			return false;
		}
	}

	/**
	 * Replaces tocRoot with the detached element and writes it; the new root stays in memory even
	 * when writing fails.
	 */
	public boolean writeTocWithNewRoot(GDataXMLElement root){
		try {
			root.detach();
			setTocRoot(root);
			return writeToc();
		} catch (Exception e) {
			logger.error("Could not write toc file with new root '"+getTocFile()+"'", e);
			return false;
		}
	}

  /**
   * Copies topicFile into the topic folder unless it already lives there, adds it to the in-memory
   * manifest and spine, adds a toc entry when isContentFile is true, then attaches classifications
   * to the toc entry found for the file name. Returns only the manifest result; toc and
   * classification problems are logged but do not change it. isContentFile is unboxed, so it must
   * not be null.
   */
  public boolean addTopicFileToEpubForLevel(File topicFile, Boolean isContentFile, String topicTitle, Integer levelOfTitle, String page, String topicReference, String nodeId, String anchorId, Map<String, List<String>> classification) {

    File topicFileInFolder=new File(topicFilesFolderInUnpackedEpub(), topicFile.getName());

    //Move topic file into topic files folder:
    if(!topicFileInFolder.getAbsolutePath().equals(topicFile.getAbsolutePath())){
      try {
        FileUtils.copyFile(topicFile, topicFileInFolder);
      } catch (IOException e) {
        logger.error("Could not add topic file to epub for level, could not copy file "+topicFile+ " to topic folder '"+topicFileInFolder+"'", e);
         return false;
      }
    }

    // write is false, so content.opf stays unsaved until writeContentOpf or writeFiles runs.
    boolean addEntryToContentOpfForFile=addEntryToContentOpfForFile(topicFileInFolder, true, null, null, false);


    if(isContentFile){
      addEntryToTocForFile(topicFileInFolder,topicTitle,levelOfTitle, page, topicReference, nodeId, anchorId);
    }
    // Runs after the toc entry is added, because it looks the nav point up by file name; with
    // isContentFile false only an earlier entry of the same name can receive the classifications.
    addTopicClassification(classification, topicFileInFolder);

    return addEntryToContentOpfForFile;
  }

  /**
   * Applies the classifications to the first nav point whose href names the same file; nothing
   * happens for a null or empty map.
   */
  public void addTopicClassification(Map<String, List<String>> classificationType_2, File topicFile) {
    if(classificationType_2!=null && !classificationType_2.isEmpty()){
      List<GDataXMLElement> tocNavPoints = getTocNavPointsForFile(topicFile);
      if(tocNavPoints!=null && !tocNavPoints.isEmpty()){
        if(tocNavPoints.size()>1){
          logger.warn("Found more than one navigation points in toc for file: "+topicFile+". Adding topic classifications to first one.");
        }
        GDataXMLElement firstNavPoint = tocNavPoints.get(0);
        createAndAddTopicClassificationAttr(classificationType_2, firstNavPoint);
      } else{
        logger.warn("Could not add topic classifications for file: "+topicFile+". No navigation point found in toc.");
      }
    }
  }

  /**
   * Same as the file variant, but finds nav points by title through textMatchesTopicTitleOrId with
   * an empty id.
   */
  public void addTopicClassification(Map<String, List<String>> classification, String topicTitle){
    if(classification!=null && !classification.isEmpty()){
      List<GDataXMLElement> tocNavPoints = getTocNavPointsForTopicTitle(topicTitle);
      if(tocNavPoints!=null && !tocNavPoints.isEmpty()){
        if(tocNavPoints.size()>1){
          logger.warn("Found more than one navigation points in toc for topic title: "+topicTitle+". Adding topic classifications to first one.");
        }
        GDataXMLElement firstNavPoint = tocNavPoints.get(0);
        createAndAddTopicClassificationAttr(classification, firstNavPoint);
      } else{
        logger.warn("Could not add topic classifications for topic title: "+topicTitle+". No navigation point found in toc.");
      }
    }
  }

  /**
   * For each key, resolves the type by name, falling back to the key prefixed with
   * CLASSIFICATION_TYPE_, and writes ilp:classificationType_<code> on the nav point. Values of an
   * existing attribute are appended to the caller's list, so that list must be modifiable and is
   * changed. Example: existing 'A;B' and new [B, C] give [B, C, A], written as 'B;C;A'.
   */
  private void createAndAddTopicClassificationAttr(Map<String, List<String>> classification, GDataXMLElement firstNavPoint) {
    for (Map.Entry<String, List<String>> item : classification.entrySet()) {
      List<String> classificationValueList = item.getValue();
      ILPClassification.ClassificationType classificationType =  ILPClassification.ClassificationType.getByName(item.getKey());

      if(classificationType==null){
        String typeName="CLASSIFICATION_TYPE_"+item.getKey();
        classificationType= ILPClassification.ClassificationType.getByName(typeName);
      }

      // A key that resolves to no type under either name leaves classificationType null, and this
      // line throws.
      String attributeName="classificationType_"+classificationType.getCode();
      GDataXMLAttribute existingClassificationAttr = firstNavPoint.attributeForName(attributeName, ILPEPubManager.ILP_NAMESPACE);
      if(existingClassificationAttr!=null){
        List<String> existingValues = Arrays.asList(existingClassificationAttr.getValue().split(ATTRIBUTE_VALUE_SEPARATOR_TOPIC_CLASSIFICATION));

        //Add only those which are not already existing:
        for (String existingValue : existingValues) {
          if(!classificationValueList.contains(existingValue)){
            classificationValueList.add(existingValue);
          }
        }
      }

      String attributeValue=createTopicClassificationAttributeValue(classificationValueList);

      GDataXMLAttribute attr = new GDataXMLAttribute(attributeName, attributeValue);
      attr.setNamespace(ILPEPubManager.ILP_NAMESPACE);
      firstNavPoint.addAttribute(attr);
    }
  }

  /**
   * Joins the trimmed classification values, separated by ';'.
   */
  public static String createTopicClassificationAttributeValue(List<String> topicClassificationValues){
    StringBuilder strb = new StringBuilder();
    for (String topicClassification : topicClassificationValues) {
      // The separator is added only after non-blank content that does not already end in ';': ['',
      // 'x;', 'y'] gives 'x;y', and ['a', '', 'b'] gives 'a;b'.
      if(StringHelper.isNotBlank(strb.toString()) && !strb.toString().endsWith(ATTRIBUTE_VALUE_SEPARATOR_TOPIC_CLASSIFICATION)){
        strb.append(ATTRIBUTE_VALUE_SEPARATOR_TOPIC_CLASSIFICATION);
      }
      strb.append(topicClassification.trim());
    }
    return strb.toString();
  }

  /**
   * Deletes each topic file whose toc entry matches the id and title; the search returns null on
   * failure, which makes this loop throw.
   */
  public void deleteTopic(String topicId, String topicTitle) throws Exception{
    List<File> topicHTMLFileFromTitleOrId = topicHTMLFileFromTitleOrId(topicId, topicTitle);
		for (File file : topicHTMLFileFromTitleOrId) {
			// Null entries come from matches whose href is blank or leaves the unpacked folder.
			if (file != null) {
				deleteHTMLFile(file);
			}
		}
  }

	/**
	 * Deletes without renumbering play orders afterwards.
	 */
	public boolean deleteHTMLFile(File topicFile) throws Exception {
		return deleteHTMLFile(topicFile, false);
	}

  /**
   * Removes a topic file and its references. The file's name must exist directly in opfBaseDir,
   * otherwise nothing changes and false is returned. Toc nav entries, page-list entries and
   * content.opf entries are removed and written to disk, then the file is deleted; true means it
   * existed and was deleted. With neuerePlayorderBenutzen the remaining NCX play orders are
   * renumbered without gaps.
   */
  public boolean deleteHTMLFile(File topicFile, boolean neuerePlayorderBenutzen) throws Exception {

    //Preconditions:
    File topicInUnpackedDirectory = new File(opfBaseDir, topicFile.getName());
    // The check uses only the file name, so a same-named file in opfBaseDir passes even if
    // topicFile is elsewhere.
    if(!topicInUnpackedDirectory.exists()){ //File is not located in base directory of this package
      logger.warn("File '"+topicFile.getAbsolutePath()+"' is not in base directory '"+ opfBaseDir+"'. Cannot delete it.");
      return false;
    }

    //Delete entries:
    deleteEntryInTocNavForFile(topicFile, neuerePlayorderBenutzen);
    deleteEntryInTocPageListForFile(topicFile);
    // Also writes content.opf.
    deleteEntryInContentOpfForFile(topicFile);

    //Delete File:
    try {
      // Runs after the references are removed, so a failed delete leaves toc and content.opf
      // already updated on disk.
      boolean res = Files.deleteIfExists(topicFile.toPath());
      if (!res) {
        logger.error("Could not delete file (because does not exist): " + topicFile);
        return false;
      } else {
        logger.info("Deleted html file '" + topicFile + "'.");
        return true;
      }
    } catch (Exception e) {
      logger.warn("Could not delete file: '" + topicFile.getAbsolutePath() + "'.", e);
      return false;
    }
  }


  /**
   * Gets the html files with topic's title or id
   * @param topicId
   * @param topicTitle
   * @return list of matching topic files, null on error
   */
  public List<File> topicHTMLFileFromTitleOrId(String topicId, String topicTitle) {
    // Walks every toc nav point in order and collects the file of each whose text matches; entries
    // can be null when an href is blank or points outside the unpacked folder. topicId and
    // topicTitle must be non-null because the matcher trims them, and any exception returns null
    // instead of a partial list.
    List<File> topicFiles=new ArrayList<File>();
    try {
      List<GDataXMLElement> tocNavArray = getTocNavMapArray();
      //Search for topic in toc, get href attribute and search for file with this name in the unpacked epub:
      for (GDataXMLElement navPoint : tocNavArray) {
        String navPointText=getTextOfTocNavPoint(navPoint);
        if(textMatchesTopicTitleOrId(topicId, topicTitle, navPointText)){
          topicFiles.add(getTopicFileForTocNav(navPoint));
        }
      }
      return topicFiles;
    } catch (Exception e) {
      //No file found:
      logger.error("Could not getTopicHTMLFromTitleOrId for topicId  '" + topicId + "' and topicTitle '" + topicTitle +"' in folder '"+unpackedEpubWorkFolder+"'. Reason: "+e.getMessage(), e);
      return null;
    }
  }
  
  /**
   * Resolves a nav point's href (NCX content src or XHTML a href) to a file in the toc's folder.
   */
  public File getTopicFileForTocNav(GDataXMLElement tocNavPoint){
    String topicFilePath = getTopicHrefPathOfTocNavPoint(tocNavPoint);
    return getTopicFileForTocNavHref(topicFilePath);
  }
  /**
   * Strips anchors, then resolves against the toc file's folder; blank hrefs and hrefs leaving the
   * unpacked folder give null. Example: toc at OEBPS/toc.xhtml and href ch1.xhtml#HEADING_2 give
   * OEBPS/ch1.xhtml.
   */
  public  File getTopicFileForTocNavHref(String topicFilePath) {
	  if(StringHelper.isBlank(topicFilePath)) {
		  return null;
	  }
		topicFilePath = pruneTopicHTMLFilename(topicFilePath);
		File file = resolveInUnpackedEpubFolder(getTocFile().getParentFile(), topicFilePath);
		return file;
	}

	/**
	 * Resolves a path relative to the given directory and returns null if it lies outside the unpacked epub folder.
	 */
	private File resolveInUnpackedEpubFolder(File parentDir, String relativePath) {
		// Without a work folder there is nothing to compare against and the file is returned
		// unchecked.
		File file = new File(parentDir, relativePath);
		if (unpackedEpubWorkFolder == null) {
			return file;
		}
		// Both paths are made absolute and normalised before the test so '..' segments are
		// resolved, and Path.startsWith compares whole name elements, so /w2 does not pass for /w.
		// Example: work /w, parent /w/OEBPS, href ../../x gives /x, rejected with null.
		Path base = unpackedEpubWorkFolder.getAbsoluteFile().toPath().normalize();
		Path target = file.getAbsoluteFile().toPath().normalize();
		if (!target.startsWith(base)) {
			logger.warn("Path '" + relativePath + "' points outside of unpacked epub folder '" + unpackedEpubWorkFolder + "'. Ignoring it.");
			return null;
		}
		return file;
	}

	/**
	 * Removes anchors so hrefs compare with plain file names: the part from #HEADING_ or #ref_ on,
	 * and any fragment after an html extension. Example: 'ch1.xhtml#ref_7' becomes 'ch1.xhtml'.
	 */
	private String pruneTopicHTMLFilename(String href) {
		if(href.contains("#HEADING_")){ 
			href=StringHelper.extractStringFrom_until(href, "#HEADING_");
		}
		if (href.contains("#ref_")){
			href = StringHelper.extractStringFrom_until(href, "#ref_");
		}
		// html# also matches inside xhtml#, so this catches a remaining fragment for both
		// extensions.
		if (href.contains("html#")) {
			href=StringHelper.extractStringFrom_until(href, "#");
		}
		
		return href;
	}

	/**
   * Get the number of topics, excluding toc.xhtml.
   * @return the number of topic files in the topic files directory
   */
  public Integer numberOfTopicsCount(){
    // Counts regular files directly in the topic folder with the exact extension xhtml, leaving
    // out toc.xhtml; subfolders and .html files are not counted.
    File topicFilesDir = topicFilesFolderInUnpackedEpub();
    File[] files = topicFilesDir.listFiles();
    Integer counter=0;
    for (File file : files) {
      if(file.isFile()){
        String extension = FilenameUtils.getExtension(file.getAbsolutePath());
        String baseName = FilenameUtils.getBaseName(file.getAbsolutePath());
        boolean isValidExtension=extension.equals("xhtml");
        boolean isNotTocFile=!baseName.equals("toc");

        if(isValidExtension && isNotTocFile){
          counter++;
        }
      }
    }
    return counter;
  }


  /**
   *
   * Returns a map of all page numbers as keys and href-values as values.
   *
   * @return
   */
  public HashMap<String, String> getPageNumberMap(){
    // EPUB 3 only: maps the trimmed text of every link in the page-list nav to its raw href, e.g.
    // <a href="p12.xhtml">12</a> gives 12 → p12.xhtml. A page number listed twice keeps the last
    // href; EPUB 2 returns null.
    if(isEPUB3()){//EPUB3:
      HashMap<String, String> pageNumberMap=new HashMap<String, String>();
      HashMap<String, String> namespaces=new HashMap<String, String>();
      namespaces.put("epub", NAMESPACE_EPUB3_NCX);
      namespaces.put("xhtml", NAMESPACE_XHTML);
      namespaces.put("_def_ns", NAMESPACE_EPUB2_NCX);

      // The xhtml and epub prefixes are bound to the XHTML and ops namespaces because XPath 1.0
      // matches namespaced elements only through a prefix.
      List<GDataXMLElement> elements = getOrInitTocRoot().nodesForXPath("//xhtml:nav[@epub:type = 'page-list']//xhtml:a", namespaces);
      for (GDataXMLElement pageList : elements) {
        String pageNo = pageList.asContentXMLText();
        String hrefFilename=pageList.attributeForName_defaultValue("href", "");
        pageNo=StringHelper.trimAll(pageNo);
        pageNumberMap.put(pageNo, hrefFilename);
      }

      return pageNumberMap;
    } else { //Not implemented yet for EPUB2
      logger.warn("Could not get page number map of unpacked epub file '"+unpackedEpubWorkFolder+"'. Not epub 3!");
      return null;
    }
  }

  /**
   * Returns a list of Files, matching the given pagenumbers.
   *
   * If a page number from the input array does not match any map entry, it does not throw an exception but just leaves out this page number.
   * @param pageNumbers
   * @return
   */
  public List<File> getTopicFilesForPageNumbers(String[] pageNumbers, ILPEPubManager tocManager){
    // Maps page numbers to files via getPageNumberMap; unknown numbers and hrefs leaving the
    // unpacked folder are skipped. Hrefs are resolved against tocManager's base dir and checked
    // against its work folder, so the caller chooses whose layout applies. Returns null when no
    // page map is available, EPUB 2 included.
    HashMap<String, String> pageMap = getPageNumberMap();
    List<File> files = new ArrayList<File>();
    if(pageMap==null || pageMap.isEmpty()){
      logger.warn("Could not get topic files for page number. Page map is null.");
      return null;
    } else {
      for (String pageNumber : pageNumbers) {
        String pageMapFilenameSubpath = pageMap.get(pageNumber);
        if(pageMapFilenameSubpath==null){
          logger.warn("Could not find file for pagenumber: '"+pageNumber+"'. Skipping.");
        } else {
          File file = tocManager.resolveInUnpackedEpubFolder(tocManager.getBaseDir(), pageMapFilenameSubpath);
          if(file!=null){
            files.add(file);
          }
        }
      }
      return files;
    }
  }


  /**
   * Parses a file addressed relative to the unpacked folder root, e.g. 'META-INF/container.xml'.
   */
  public GDataXMLElement parseFileInUnpackedEpubAsXML(String filenameInEpub){
    File parentFolder = new File(unpackedEpubWorkFolder, filenameInEpub);
    return parseFileInUnpackedEpubAsXML(parentFolder);
  }

  /**
   * Returns the parsed root, or null when the epub is not marked unpacked, the file is missing or
   * parsing fails; each case is logged.
   */
  private GDataXMLElement parseFileInUnpackedEpubAsXML(File xmlFile) {
    GDataXMLElement xmlContentRootElem=null;
    if(!unpacked){
      logger.error("Epub file '"+inputFile+"' is not unpacked. Cannot read file '"+xmlFile.getAbsolutePath()+"' in unpacked epub folder '"+unpackedEpubWorkFolder+"' as xml.", new FileNotFoundException());
      return null;
    }else if(!xmlFile.exists()){
      logger.error("Could not find file '"+xmlFile.getAbsolutePath()+"'.", new Exception());
      return null;
    }
    try{
      LocalEntityResolver resolver=LocalEntityResolver.getInstance();
      xmlContentRootElem=new GDataXMLDocument(xmlFile, resolver).getRootElement();
    }catch(Exception e){
      logger.error("Could not parse file '"+xmlFile.getAbsolutePath()+"' in '"+unpackedEpubWorkFolder.getAbsolutePath()+"' as XML.", e);
    }
    return xmlContentRootElem;
  }


  /**
   * Decides whether toc text matches an id, a title or both, comparing with whitespace and
   * newlines removed. Id only: the text up to the first space must equal it, so '1.a Name' matches
   * '1.a'. Title only: a leading id prefix is cut off first, with the whole text tried as a
   * fallback. Both: id plus title must equal the text ignoring case, e.g. '1.a'+'Name' against
   * '1.a Name'; failing that, text ending with the title, or a first word equal to the id, also
   * counts.
   */
  private boolean textMatchesTopicTitleOrId(String topicId, String topicTitle, String navPointText) {

    //At first false because no match found now:
    boolean foundMatchingNavPoint=false;

    //trim topic title and topic Id for later comparisons:
    topicId=topicId.trim();
    topicId= StringHelper.trimAll(topicId);
    topicTitle=topicTitle.trim();
    topicTitle= StringHelper.trimAll(topicTitle);

    // Both empty never matches.
    if(topicTitle.isEmpty() && topicId.isEmpty()){
      logger.warn("Topic Id and Title is empty.");
      return foundMatchingNavPoint;
    } else if (!topicId.isEmpty() && topicTitle.isEmpty()){
      //Compare with topic id without title:

      //Extract every until first whitespace
      String navPointId = StringHelper.extractStringFrom_until(navPointText, " ");
      navPointId= StringHelper.removeAllWhitespaceAndNewlines(navPointId);
      if(navPointId.equals(topicId)){
        foundMatchingNavPoint=true;
      }
    } else if (topicId.isEmpty() && !topicTitle.isEmpty()){
      //Compare only with topic title, without topic id:

      //Remove complete id from text
      String id_prefix = StringHelper.extractPrefixNumberWithLetter(navPointText);
      id_prefix= StringHelper.removeAllWhitespaceAndNewlines(id_prefix);
      String strIdString= StringHelper.removeAllWhitespaceAndNewlines(navPointText);

      // removeStart cuts only when the stripped text begins with the extracted prefix; otherwise
      // title keeps the whole text.
      String title = StringUtils.removeStart(strIdString, id_prefix);

      title= StringHelper.removeAllWhitespaceAndNewlines(title);
      topicTitle= StringHelper.removeAllWhitespaceAndNewlines(topicTitle);
      if(title.equals(topicTitle)){
        foundMatchingNavPoint= true;

      } else {
        //Maybe topic has no ID, Title/text is the same:
        strIdString= StringHelper.removeAllWhitespaceAndNewlines(navPointText);
        if(strIdString.equals(topicTitle)){
          foundMatchingNavPoint=true;
        }
      }
    } else if (!topicId.isEmpty() && !topicTitle.isEmpty()){

      //Compare with Id, space and topic title then:
      //Why? Ids may be similar:
      //Example:
      //1.a Name
      //1.a.1 Name
      //Therefore search precisely including everything:
      //Trim parent topic text/ID
      String strIdString= StringHelper.removeAllWhitespaceAndNewlines(navPointText);

      //Compare composed text:

      String idPlusTitle=topicId+topicTitle;
      idPlusTitle= StringHelper.removeAllWhitespaceAndNewlines(idPlusTitle);
      if(idPlusTitle.equalsIgnoreCase(strIdString)){
        foundMatchingNavPoint=true;
      } else if (strIdString.endsWith(StringHelper.removeAllWhitespaceAndNewlines(topicTitle))){ //Perhaps topic has no id
        foundMatchingNavPoint=true;
      } else {
        //Perhaps topic Id is not composed:
        String topicIdInTocPoint = StringHelper.extractStringFrom_until(navPointText, " ");
        topicIdInTocPoint= StringHelper.removeAllWhitespaceAndNewlines(topicIdInTocPoint);
        if(topicIdInTocPoint.equals(topicId)){
          foundMatchingNavPoint=true;
        }
      }

    }
    return foundMatchingNavPoint;
  }


  /**
   * allowed filenames (case sensitive): *.* (all)
   * @param filename (with extension, without path)
   * @return
   */
  public File getFilePathInEpubForImgFilename(String filename) throws FileNotFoundException {
    //At first try img directory
    File img_dir=new File(getUnpackedEpubFolder(), "img");
    // Looks in an img folder at the unpacked root, then at the root itself; the OEBPS/image folder
    // from getImgDir is not searched, and the name is used as given.
    File imgFile=new File(img_dir, filename);

    if(!imgFile.exists()){
      //Not found in 'img'-dir, now try base dir:
      imgFile=new File(getUnpackedEpubFolder(), filename);
      if(!imgFile.exists()){
        //Still no file, throw exception
        logger.warn("File does not exist: '"+imgFile+"'. Cannot proceed.");
        // The exception carries no message; the path is only in the log.
        throw new FileNotFoundException();
      }
    }
    return imgFile;
  }

  /**
   * Returns the file of the entry directly after the first entry for topicFileInToc, in the order
   * getTocNavMapArray returns. The file must have an entry and it must not be the last, otherwise
   * list access throws.
   */
  public File getFollowingTopicFile(File topicFileInToc) throws Exception {
    File followingTopicFile;
    List<GDataXMLElement> tocNavArray = getTocNavMapArray();
    List<GDataXMLElement> tocEntryOfTopic = getTocNavPointsForFile(topicFileInToc);
    int indexOfFirstFileFoundInToc=tocNavArray.indexOf(tocEntryOfTopic.get(0));
    // The next entry may be a child, a sibling or a higher entry; only position in the flat list
    // counts.
    GDataXMLElement followingTocNavEntry = tocNavArray.get(indexOfFirstFileFoundInToc+1);
    followingTopicFile= getTopicFileForTocNav(followingTocNavEntry);

    return followingTopicFile;
  }

	
	/**
	 * Gets the topic file with the given title and all files after it by play order.
	 */
	public List<File> topicsAfterTopicWithTitle(String navPointText) {
		// Finds the topic by title, then collects it and the files at consecutive play orders
		// after it until a number has no entry: with play order 4 and entries at 5 and 6 but not
		// 7, three files come back. Returns null when no title matches.
		List<File> topicHTMLFileFromTitleOrId = topicHTMLFileFromTitleOrId("",navPointText);
		if(topicHTMLFileFromTitleOrId==null || topicHTMLFileFromTitleOrId.isEmpty()) {
			logger.warn("Could not retrieve topics after topic with title: '"+navPointText+"'. No topic with this title found in epub: "+this);
			return null;
		} 
		
		if(topicHTMLFileFromTitleOrId.size()>1) {
			logger.warn("Found multiple topics for title: '"+navPointText+"'. Take first of them to retrieve topics after topic with title: '"+topicHTMLFileFromTitleOrId.get(0)+"'");
		}
		
		File topic = topicHTMLFileFromTitleOrId.get(0);
		
		List<File> allowedSuccessors=new ArrayList<File>();
		allowedSuccessors.add(topic);
		
		// fileWithPlayOrder searches only NCX navPoint elements with a playOrder attribute, so an
		// XHTML nav toc yields just the topic itself.
		int playOrderOfFile = playOrderOfFile(topic);
		int playOrderToCheck = playOrderOfFile+1;
		
		File fileWithPlayOrder = fileWithPlayOrder(playOrderToCheck);
		while(fileWithPlayOrder!=null) {
			allowedSuccessors.add(fileWithPlayOrder);
			playOrderToCheck++;
			fileWithPlayOrder = fileWithPlayOrder(playOrderToCheck);
		}
		
		return allowedSuccessors;
	}
	
	
	
  /**
   * Collects the file of every nav point in toc order with duplicates removed, keeping first
   * occurrences. The work is done on clones so the href rewrite below never touches tocRoot.
   */
  public List<File> getAllTopicFilesFromToc(){
    List<File> allFiles = new ArrayList<>();
    List<GDataXMLElement> allTocNavPoints = getTocNavMapArray();
    
    List<GDataXMLElement> navPointsCopy= new ArrayList<>();
    
    //Not changed elements itself but their copy:
    for (GDataXMLElement navPoint : allTocNavPoints) {
		navPointsCopy.add(navPoint.clone());
	}
    
    for (GDataXMLElement navPoint : navPointsCopy) {
	      try {
	    	  
	    	  String attributeValueForName_defaultValue = navPoint.attributeForName_defaultValue("href", null);
	    	  if(attributeValueForName_defaultValue!=null && attributeValueForName_defaultValue.contains("#")) {
	    		  String[] split = attributeValueForName_defaultValue.split("#");
	    		  // Only an href with exactly one '#' is cut to its file part, e.g. 'a.xhtml#s1'
	    		  // becomes 'a.xhtml'; pruning in getTopicFileForTocNavHref handles the rest.
	    		  if(split.length==2) {
	    			  navPoint.addAttribute(new GDataXMLAttribute("href", split[0]));
	    		  }
	    	  }
	    	  
	    	  
	    	  File fileFromTocNav = getTopicFileForTocNav(navPoint);
	    	  allFiles.add(fileFromTocNav);
	      } catch(Exception e) {
	    	  logger.error("Could not get file nav point: "+navPoint+". List of all topics might be incomplete.");
	      }
    }
    
    // Blank or out-of-folder hrefs add null, and distinct keeps one null in the result.
    return allFiles.stream().distinct().collect(Collectors.toList());
  }
	
	/**
	 * Prefers spine order; when the spine yields nothing, falls back to XHTML-typed manifest items
	 * other than the toc. Only existing files are kept, each once, and an exception returns the
	 * files gathered so far.
	 */
	public List<File> getAllTopicFilesFromContentOpf() {
		List<GDataXMLElement> nodes;
		List<File> resultFiles = new ArrayList<>();
		try {

			nodes = getTopicItemsInContentOpfBySpine();

			if (nodes.isEmpty()) {
				logger.warn("Could not find topic files in content.opf by spine, looking for topics by media-type instead (html/xhtml)...");
				nodes = getTopicItemsInContentOpfByMediaTypeXhtml();
			}

			for (GDataXMLElement tn : nodes) {
				File file = getFileForContentOpfItemElement(tn);
				// Spine idrefs with no manifest item give null items, which
				// getFileForContentOpfItemElement turns into null files that are dropped here.
				if (file != null && file.exists()) {
					resultFiles.add(file);
				}
			}

			resultFiles = resultFiles.stream().distinct().collect(Collectors.toList()); //Filter for distinct values

		} catch (Exception e) {
			logger.error("Could not get topic files from content opf.", e);
		}

		return resultFiles;
	}

	/**
	 * Both branches query the XHTML media type; for EPUB 3 an item is skipped when its id equals
	 * the toc file's name or its properties are exactly nav.
	 */
	private List<GDataXMLElement> getTopicItemsInContentOpfByMediaTypeXhtml() {
		List<GDataXMLElement> nodes;
		nodes = new ArrayList<>();
		if(this.isEPUB2()) {
			List<GDataXMLElement> itemsWithHtmlMediaType = getItemElementsInOpfWithMediaType(OPF_MEDIA_TYPE_NCX_EPUB3);
			nodes.addAll(itemsWithHtmlMediaType);
		} else { //EPUB 3
			List<GDataXMLElement> itemsWithHtmlMediaType = getItemElementsInOpfWithMediaType(OPF_MEDIA_TYPE_NCX_EPUB3);
			for (GDataXMLElement item : itemsWithHtmlMediaType) {
				
				boolean isTocId = item.attributeForName_defaultValue("id", "").equals(getTocFile().getName());	
				boolean isTocProperties = item.attributeForName_defaultValue("properties", "").equals(ILPEPubManager.OPF_PROPERTIES_NCX_EPUB3);
				
				if(isTocId || isTocProperties) {
					//Skip toc.xhtml file
				} else {
					nodes.add(item);
				}
			}
		}
		return nodes;
	}

	/**
	 * Maps each spine child's idref to its manifest item in spine order; an idref with no item
	 * adds null. A missing spine is logged and gives an empty list.
	 */
	private List<GDataXMLElement> getTopicItemsInContentOpfBySpine() {
		List<GDataXMLElement> nodes;
		nodes = new ArrayList<>();
		GDataXMLElement spineElement = retrieveSpineElemOfContentOpf();
		if(spineElement!=null) {
			
			List<GDataXMLElement> spineItemRefElements = spineElement.children();
			
			for (GDataXMLElement itemRef : spineItemRefElements) {
				String idRef = itemRef.attributeForName_defaultValue("idref", "");
				GDataXMLElement item = retrieveItemElemById(idRef);
				nodes.add(item);
			}
			
		} else { //ERROR: No spine in content.opf
			logger.error("No spine element with topic itemrefs in content.opf file found!");
		}
		return nodes;
	}

	/**
	 * Resolves an item's href against content.opf's folder; a null item, a missing href or an href
	 * outside the unpacked folder give null.
	 */
	private File getFileForContentOpfItemElement(GDataXMLElement tn) {
	
		String href=null;
		File resultFile=null;
		try {
			href = tn.attributeForName_defaultValue("href", null);
			resultFile = resolveInUnpackedEpubFolder(getContentOpfFile().getParentFile(), href);
		} catch(Exception e) {
			logger.error("Could not get topic file from content opf item element (topic node).");
		}
		return resultFile;
	}
  
  /**
   * Gets all topic files from page list in toc.xhtml
   */
  public List<File> getAllTopicFilesFromPageList(){
    // Resolves each page-list link against the toc folder in order, keeps existing files once each
    // and logs the rest; an exception returns what was collected.
    List<File> allFiles = new ArrayList<>();
    try {
      List<GDataXMLElement> entries = getPageListAElementsInToc();

      for (GDataXMLElement pl : entries) {
	      File file = getTopicFileForPageListAElement(pl);
	      
	      if (file == null || !file.exists()) {
	    	  logger.warn("Topic file (found by pagelist) does not exist! Skipping. Topic file: "+file);
	      } else {
	    	  allFiles.add(file);
	      }
      }

      allFiles = allFiles.stream().distinct().collect(Collectors.toList());
    } catch(Exception e) {
      logger.error("Could not get topic files from pagelist.", e);
    }
    
    return allFiles;
  }

  private File getTopicFileForPageListAElement(GDataXMLElement pageListPoint) {
    File topicFile= resolveInUnpackedEpubFolder(getTocFile().getParentFile(), pageListPoint.attributeForName_defaultValue("href", ""));
    return topicFile;
  }


  /**
   * Keeps manifest items whose media-type is exactly text/javascript and whose resolved file
   * exists; out-of-folder hrefs are skipped silently and missing files logged at debug level.
   */
  public List<File> getAllJavascriptFiles(){
    List<File> jsFiles = new ArrayList<>();

    List<GDataXMLElement> itemElementsInManifest = retrieveItemsOfManifest();
    for (GDataXMLElement item : itemElementsInManifest) {
      String mediaType=item.attributeForName_defaultValue("media-type", "");
      String href=item.attributeForName_defaultValue("href", "");
      if(mediaType.equals("text/javascript")){
		File jsFile = resolveInUnpackedEpubFolder(getContentOpfFile().getParentFile(), href);
		if(jsFile==null){
			continue;
		}
		if(jsFile.exists()){
          jsFiles.add(jsFile);
		} else {
			logger.debug("Could not find js file: "+jsFile.getPath());
		}
      }
    }
    
    return jsFiles;
  }

  /**
   * Serialises contentOpfRoot to getContentOpfFile(), replacing the file; detaching lets the root
   * head a new document. A null contentOpfRoot ends in the catch and returns false.
   */
  public boolean writeContentOpf(){
    File file = new File(getContentOpfFile().getAbsolutePath());
    try {
      contentOpfRoot.detach();
      GDataXMLDocument document = new GDataXMLDocument(contentOpfRoot);
      logger.debug("Writing content.opf file: "+file);
      return document.outputTo(file, true, true);
    } catch (Exception e) {
      logger.error("Could not write modified content.opf file '"+file+"'", e);
      return false;
    }
  }
  
  /**
   * Rewrites the toc on disk to insert a missing space between ilp:heading1 and
   * ilp:classification, then parses it into tocRoot. Returns false when the epub is not marked
   * unpacked or the toc does not parse; a failed rewrite is logged at debug level and parsing
   * still runs on the file as it is.
   */
  private boolean initialiseToc() {
    if (!isUnpacked()) {
      logger.error("Could not initialise toc. Epub is not unpacked.");
      return false;
    }
    
    try {
	//Insert missing whitespace between the heading1 and classification attributes:
	String tocAsString = FileHelper.contentsOfFile(getTocFile(), "UTF-8");
    // Example: ilp:heading1="A"ilp:classification="B" becomes ilp:heading1="A"
    // ilp:classification="B". The heading value may not span a newline, and the lazy match stops
    // at the first quote directly followed by ilp:classification.
    String regex="(ilp:heading1=\"[^\n]*?\")(ilp:classification=\")";
    tocAsString=tocAsString.replaceAll(regex, "$1 $2");
    // The file is written back even when nothing was replaced.
    FileHelper.writeFile(getTocFile(), tocAsString);
    } catch(IOException e) {
    	logger.debug("Could not initialize toc file. Could not write it again.", e);
    }
    GDataXMLElement parsedToc = parseFileInUnpackedEpubAsXML(getTocFile());
    
    // On a failed parse tocRoot keeps its previous value.
    if (parsedToc != null) {
      tocRoot = parsedToc;
      return true;
    }

    return false;
  }
  
  /**
   * Finds the first manifest item whose href ends with filename and resolves it against
   * opfBaseDir, so 'a.xhtml' also matches 'data.xhtml'.
   */
  public File getComponentFileForFilename(String filename) {
    String href = getContentOpfHrefForFilename(filename);
    return resolveInUnpackedEpubFolder(opfBaseDir, href);
  }
  
  private String getContentOpfHrefForFilename(String filename) {
    List<GDataXMLElement> nodes = getItemElementsInOpfHrefEndingWith(filename);
    
    if (nodes == null || nodes.isEmpty()) {
      logger.warn("Could not find item elements in content.opf for filename: '"+filename+"'.");
      return null;
    }
    
    if (nodes.size() > 1) {
      logger.warn("Found more than one item element in content.opf matching filename '"+filename+"'. Take first.");
    }
    
    return nodes.get(0).attributeForName_defaultValue("href", "");
  }

  
  /**
   * Resolves and caches the package document path from the first rootfile full-path in
   * META-INF/container.xml, recording its folder as opfBaseDir when that folder exists. Without
   * container.xml it falls back to content.opf in topicFilesFolderInUnpackedEpub. No rootfile, a
   * path leaving the unpacked folder or a parse error returns null without caching, so the next
   * call tries again.
   */
  public File getContentOpfFile() {
    if(contentOpfFile==null) {
	    //XML:
	    //			<?xml version="1.0"?>
	    //			<container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
	    //			   <rootfiles>
	    //			      <rootfile full-path="{str_Path} {str_Filename}.opf" media-type="application/oebps-package+xml"/>
	    //			   </rootfiles>
	    //			</container>
	    
	    File    containerXML = new File(unpackedEpubWorkFolder, "META-INF/container.xml");
	    LocalEntityResolver   resolver = LocalEntityResolver.getInstance();
	    
	    try{
	      if(containerXML.exists()) {
		      GDataXMLDocument document = new GDataXMLDocument(containerXML, resolver);
		      HashMap<String, String>    namespaces = new HashMap<String, String>();
		      // The container namespace is the default namespace there, so it is bound to _def_ns
		      // for the XPath query.
		      namespaces.put("_def_ns", NAMESPACE_EPUB_OPENDOCUMENT);
		      
		      List<GDataXMLElement> nodes = document.nodesForXPath_namespaces("//_def_ns:rootfile", namespaces);
		      
		      if (nodes.size() == 0) {
		        logger.warn("No rootfile found in container.xml");
		        return null;
		      }
		      
		      String fullPath = nodes.get(0).attributeForName("full-path").stringValue();
		      File opfFile = resolveInUnpackedEpubFolder(unpackedEpubWorkFolder, fullPath);
		      if (opfFile == null) {
		        return null;
		      }
		      
		      String opfDir = FilenameUtils.getFullPath(opfFile.getAbsolutePath());
		      
		      if (FileHelper.isDirectory(opfDir)) {
		        opfBaseDir = new File(opfDir);
		      }
		      
		      contentOpfFile= opfFile;
	      } else {
	    	  File contentOpf = new File(topicFilesFolderInUnpackedEpub(), "content.opf");
	    	  logger.warn("container.xml does not exist for path: '"+containerXML+"'. Returning default content.opf for file path: "+contentOpf);
	    	  contentOpfFile = contentOpf;
	      }

	    } catch (Exception e) {
	      logger.error("Could not get content opf file.", e);
	      return null;
	    }
    }
    return contentOpfFile;
  }

  /**
   * Media type is derived from the file name alone by ConverterUtil.
   */
  private String getMediaTypeForFile(File file){
	  
	  return  ConverterUtil.mimeTypeForFilename(file.getName());
  }

  /**
   * Builds a manifest id from the path below the unpacked folder with the leading separator
   * dropped and separators turned into underscores: /w/OEBPS/image/a.png with work folder /w gives
   * OEBPS_image_a.png. The same file gives the same id each time, which addToSpineAtPosition
   * relies on to match its itemref.
   */
  private String createIdForOpfEntryForFile(File file) {
    return StringHelper.extractPostfixAfter(file.getAbsolutePath(), (unpackedEpubWorkFolder.getAbsolutePath())).substring(1).replace("/", "_").replace("\\", "_");
  }

  /**
   * Appends a manifest item only and writes content.opf.
   */
  public boolean addEntryToContentOpfForFile(File singleFile) {
    return addEntryToContentOpfForFile(singleFile, false);
  }

  /**
   * Appends an item and, for HTML/XHTML with addToSpine set, an itemref, then writes content.opf.
   */
  public boolean addEntryToContentOpfForFile(File inputFile, boolean addToSpine) {
    return addEntryToContentOpfForFile(inputFile, addToSpine, null, null);
  }
  
  /**
   * Returns false when building or inserting throws, including a spine duplicate; a duplicate
   * manifest href is not an error and returns true without adding anything.
   */
  public boolean addEntryToContentOpfForFile(File file, boolean addToSpine, File positionFile, PositionInsertTopic positionOption, boolean write) {
    boolean added = false;
    try {
      createItemAndOptionalItemrefElemAndAddToContentOpfForFile(file, addToSpine, positionFile, positionOption, false);
      added = true;
      return true;
    } catch (Exception e) {
      logger.error("Could not add entry to content.opf for file: '"+file+"'.", e);
      return false;
    } finally {
      // When write is true, this finally block returns the result of writeContentOpf. That result
      // is combined with whether the entry was added, so a failed addition still returns false.
      if (write) {
        return writeContentOpf() && added;
      }
    }
  }
  
  /**
   * Positioned insert that also writes content.opf.
   */
  public boolean addEntryToContentOpfForFile(File file, boolean addToSpine, File positionFile, PositionInsertTopic positionOption) {
    return addEntryToContentOpfForFile(file, addToSpine, positionFile, positionOption, true);
  }
  
  
  
  
  /********************************* CONTENT.OPF ***********************************/
  
  public void addEntriesForFilesInListToContentOpf(Collection<File> files, boolean addToSpine) {
    // Appends every file without a position.
    addEntriesForFilesInListToContentOpf(files, addToSpine, null, null);
  }
  
  /**
   * Adds manifest (and optional spine) entries for each file, logging and skipping files that
   * fail, then writes content.opf once.
   */
  public void addEntriesForFilesInListToContentOpf(Collection<File> files, boolean addToSpine, File positionFile, PositionInsertTopic positionOption) {
    for (File file : files) {
      try {
        createItemAndOptionalItemrefElemAndAddToContentOpfForFile(file, addToSpine, positionFile, positionOption, false);
      } catch (Exception e) {
        logger.error("Could not add entries for file in list to content.opf. File: "+file, e);
      }
    }
    
    logger.info("Writing content.opf file.");
    writeContentOpf();
  }

  /**
   * Adds the toc as a manifest item, with properties nav on EPUB 3 and no spine entry; nothing is
   * written.
   */
  public boolean addTocEntryToContentOpfForFile(File tocFile) {
    try {
      createItemAndOptionalItemrefElemAndAddToContentOpfForFile(tocFile, false, null, null, true);
    } catch (Exception e) {
      logger.error("Could not add toc to content opf for file: "+tocFile, e);
      return false;
    }
    
    return true;
  }
  
  /**
   * Gets the href in content.opf for a new file, relative to the opf base dir.
   * @param newFile
   */
  private String createContentOpfHrefForNewFile(File newFile) {
	    // Returns the file's path relative to opfBaseDir with forward slashes: base /w/OEBPS and
	    // file /w/OEBPS/image/a.png give image/a.png. A file outside the base yields a '..' path,
	    // and the base itself gives an empty path and null. opfBaseDir must be set.
	    Path p = newFile.getAbsoluteFile().toPath().normalize();
	    Path relative = opfBaseDir.getAbsoluteFile().toPath().normalize().relativize(p);
	    String href=relative.toString();
	    href=href.replace("\\", "/");
	    if(StringUtils.isBlank(href)) {
	    	logger.warn("Could not get content opf href for file :'"+newFile+"'. Maybe file is not in unpacked folder '"+unpackedEpubWorkFolder+"'.");
	    	return null;
	    } else {
	    	return href;
	    }
  }
  
  
  
  /**
   * Builds the manifest item and, through addToSpineAtPosition, the spine itemref for one file.
   * When an item with the same href exists the method returns before touching the spine, so such a
   * file gets no spine entry here. For the toc on EPUB 3 the item also gets properties="nav",
   * which isNcxItem checks when locating the toc.
   */
  private void createItemAndOptionalItemrefElemAndAddToContentOpfForFile(File inputFile, boolean addToSpine, 
      File positionFile, PositionInsertTopic positionOption, boolean tocEntry) throws Exception {
    logger.debug("Adding entry or entries to content.opf.");
    HashMap<String, String> namespaces = new HashMap<>();
    namespaces.put("_def_ns", ILPEPubManager.NAMESPACE_EPUB_OPF);
    
    String id = createIdForOpfEntryForFile(inputFile);

    GDataXMLElement itemElement = createItemElemForFile(inputFile, id, namespaces);
    
    //Check if node item already exist on list
    boolean itemExists=contentOPFEntryAlreadyExistsForItem(namespaces, itemElement);
    if(itemExists) {
    	//Don't add it again:
    	logger.warn("Did not add element to content opf. Element with href: '"+itemElement.attributeForName_defaultValue("href", "")+"' already exists.");

    	return;
    }

      // Uses the first manifest child of the package root; a content.opf without one throws here.
      GDataXMLElement manifest = contentOpfRoot.elementsForName("manifest").get(0);
      
      addItemToContentOPFAtPosition(positionFile, positionOption, itemElement, manifest);
      
      // If this spine step throws, the manifest item added just before stays in the in-memory
      // tree.
      addToSpineAtPosition(addToSpine, inputFile, positionFile, positionOption, namespaces);
      
      if (tocEntry && isEPUB3()) {
        itemElement.addAttribute(new GDataXMLAttribute(ATTRIBUTE_NAME_OPF_TOC_ITEM_PROPERTIES, ATTRIBUTE_VALUE_OPF_TOC_ITEM_PROPERTIES));
      }
    
  }

/**
 * Adds an itemref only for HTML or XHTML files (extension compared ignoring case) when addToSpine
 * is set, using the same id the manifest item got. An existing itemref with that idref raises an
 * exception. With a position file and option the itemref goes before or after that file's itemref,
 * otherwise at the end of the spine.
 */
public void addToSpineAtPosition(boolean addToSpine, File inputFile, File positionFile, PositionInsertTopic positionOption,
		HashMap<String, String> namespaces) throws Exception {
	
	String fileExt = FilenameUtils.getExtension(inputFile.getName());
	
	if(addToSpine && (fileExt.equalsIgnoreCase("html")||fileExt.equalsIgnoreCase("xhtml"))){
	  String id = createIdForOpfEntryForFile(inputFile);
      // xpathLiteral quotes the id so ids containing quotes still give a valid expression.
      List<GDataXMLElement> itemRefNodes = contentOpfRoot.nodesForXPath(String.format(Locale.ENGLISH, "//_def_ns:itemref[@idref = %s]", xpathLiteral(id)), namespaces);
      //Check if it already exist on spine
      if(itemRefNodes!=null && !itemRefNodes.isEmpty()) {
    	  throw new Exception("Did not add itemref element to content.opf. Itemref element with idref '"+ createIdForOpfEntryForFile(inputFile) +"' already exists.");
      }
      
      GDataXMLElement spineItem = createItemElemForId(createIdForOpfEntryForFile(inputFile));
      final GDataXMLElement spineElement = contentOpfRoot.elementsForName("spine").get(0);
      if(positionFile != null && positionOption != null) {
        GDataXMLElement positionItemref = getItemrefElementForFile(positionFile);
        if(positionOption.equals(PositionInsertTopic.POSITION_BEFORE_TOPIC)) {
          positionItemref.insertBefore(spineItem);
        } else if(positionOption.equals(PositionInsertTopic.POSITION_AFTER_TOPIC)) {
          positionItemref.insertAfter(spineItem);
        }
      } else {
        spineElement.addChild(spineItem);
      }
	}
}

/**
 * Places the item before or after the position file's item, or appends it to the manifest when no
 * position is given; a position file with no item makes getItemElementForFile throw.
 */
public void addItemToContentOPFAtPosition(File positionFile, PositionInsertTopic positionOption, GDataXMLElement itemElement,
		GDataXMLElement manifest) {
	if(positionFile != null && positionOption != null) {
      GDataXMLElement positionItem = getItemElementForFile(positionFile);
      if(positionOption.equals(PositionInsertTopic.POSITION_BEFORE_TOPIC)) {
        positionItem.insertBefore(itemElement);
      } else if(positionOption.equals(PositionInsertTopic.POSITION_AFTER_TOPIC)) {
        positionItem.insertAfter(itemElement);
      }
    } else {
      manifest.addChild(itemElement);
    }
}

  /**
   * Checks, if there is already an item with the same href in content opf.
   * 
   * @param namespaces
   * @param itemElement
   * @return
   */
  public boolean contentOPFEntryAlreadyExistsForItem(HashMap<String, String> namespaces, GDataXMLElement itemElement) {

	  // Matches hrefs as exact strings, so 'OEBPS/a.xhtml' and 'a.xhtml' count as different
	  // entries.
	  Object[] hrefAttrVal = {xpathLiteral(itemElement.attributeForName_defaultValue("href", ""))};
	  String itemXpath=String.format(Locale.ENGLISH, "//_def_ns:item[@href = %s]", hrefAttrVal);
      List<GDataXMLElement> itemNodes = contentOpfRoot.nodesForXPath(itemXpath, namespaces);
      if(itemNodes!=null && !itemNodes.isEmpty()) {
    	  return true;
      }
      return false;
  }

  /**
   * Turns any string into an XPath 1.0 string literal, which has no escape characters: single
   * quotes when possible, else double quotes, and concat when the value holds both. Example: a'b"c
   * becomes concat('a',"'",'b"c').
   */
  private static String xpathLiteral(String value) {
    if (!value.contains("'")) {
      return "'" + value + "'";
    }
    if (!value.contains("\"")) {
      return "\"" + value + "\"";
    }
    return "concat('" + value.replace("'", "',\"'\",'") + "')";
  }

  /**
   * Creates a spine itemref in the OPF namespace pointing at a manifest id.
   */
  private GDataXMLElement createItemElemForId(String id) {
    GDataXMLElement item = new GDataXMLElement("itemref");
    item.addAttribute(new GDataXMLAttribute("idref", id));
    item.setNamespace(Namespace.getNamespace(ILPEPubManager.NAMESPACE_EPUB_OPF));
    
    return item;
  }
  
  /**
   * The item gets the href relative to opfBaseDir, the id and a media type from the file name, and
   * is not yet attached anywhere.
   */
  private GDataXMLElement createItemElemForFile(File singleFile, String id, HashMap<String, String> namespaces) {
    String href = createContentOpfHrefForNewFile(singleFile);

    GDataXMLElement item = new GDataXMLElement("item");
    
    item.addAttribute(new GDataXMLAttribute("href", href));
    item.addAttribute(new GDataXMLAttribute("id", id));
    String mediaType = getMediaTypeForFile(singleFile);
    item.addAttribute(new GDataXMLAttribute("media-type", mediaType));
    item.setNamespace(Namespace.getNamespace(ILPEPubManager.NAMESPACE_EPUB_OPF));
    return item;
  }
  
  /**
   * Removes every manifest item whose href equals the file's path relative to opfBaseDir, plus
   * every element in the package whose idref equals such an item's id (spine itemrefs included),
   * then writes content.opf. Errors are logged rather than thrown, except a failing
   * initialiseContentOpf at the start.
   */
  public void deleteEntryInContentOpfForFile(File singleFile) throws Exception {
    if(contentOpfRoot==null){
    	initialiseContentOpf();
    }
    logger.info("Starting to delete entry in content opf for file: "+ singleFile);
    List<GDataXMLElement>          removeNodes = new ArrayList<>();
    
    try {
      if (!unpacked){
        logger.error("Could not delete file '"+singleFile+"'. Epub is not unpacked.");
        return;
      }

      String href = contentOpfHrefOfFile(singleFile);
      // Backslashes become slashes so Windows paths compare equal to manifest hrefs.
      href = href.replace("\\", "/");
      logger.info("Deleting entries in content.opf for with href: '"+href+"' file: '"+singleFile+"'.");
      
      //Get item element in opf with correct href:
      logger.debug("Getting item element in opf with href: "+href);
      List<GDataXMLElement> itemElement = getItemElementsInOpfWithHref(href);
      logger.info("Gathering items and itemrefs for href in conten.opf file:"+itemElement.size());
      removeNodes.addAll(itemElement);

      //Get every spine/itemref element in opf depending on item element's idref-attribute:
      for (GDataXMLElement    item_node : itemElement) {
        String idref = item_node.attributeForName_defaultValue("id", "");
        Object[] formatParams = {xpathLiteral(idref)};
        List<GDataXMLElement> itemRefs = contentOpfRoot.nodesForXPath(String.format(Locale.ENGLISH, "descendant::*[@idref=%s]", formatParams));
        logger.debug("adding itemref element to delete elements: "+itemRefs.size());
        removeNodes.addAll(itemRefs);
      }
      
      //Delete found item nodes and spine nodes (itemref) to toc-related entry in content.opf
      logger.debug("Deleting items and itemrefs in conten.opf file");
      for (GDataXMLElement node : removeNodes) {
			logger.debug("Deleting item: "+node.asXMLText());
			// All nodes are collected before any is removed, so every query ran on the unchanged
			// tree.
			contentOpfRoot.recursivlyRemoveContent(node);
      }
      
      //Write content opf file:
      logger.info("Writing content.opf file: "+getContentOpfFile());
      writeContentOpf();
    } catch ( Exception e) {
      logger.error("Could not delete entries in content.opf for file '"+singleFile+"' in unpacked epub folder '"+unpackedEpubWorkFolder+"'.", e);
    }
  }


  /**
   * Assumes the file lies under opfBaseDir; the result is the rest of its absolute path after that
   * folder and a separator, still with platform separators.
   */
  private String contentOpfHrefOfFile(File singleFile) {
    logger.info("Getting href for file from content opf. file: "+singleFile.getAbsolutePath()+" with opf base dir: "+ opfBaseDir.getAbsolutePath()+File.separator);
    return StringHelper.extractPostfixAfter(singleFile.getAbsolutePath(), opfBaseDir.getAbsolutePath()+File.separator);
  }
  
  
  /**
   * Gets itemref element in content.opf, based on file.
   * @param file
   * @return
   */
  private GDataXMLElement getItemrefElementForFile(File file) {
    // Finds the file's manifest item, then the first spine itemref naming its id; null when the id
    // is blank or no itemref exists, while a missing item makes getItemElementForFile throw.
    GDataXMLElement item = getItemElementForFile(file);
    if (item == null) {
      logger.warn("Could not get item Element in content.opf for file '"+file+"'.");
      return null;
    }

    String id = item.attributeForName_defaultValue("id", "");
    if (StringUtils.isBlank(id)) {
      logger.warn("Could not get id attribute value for item element '"+item.asXMLText()+"'.");
      return null;
    }
    
    GDataXMLElement firstItemrefElementsInOpfWithId = getFirstItemrefElementsInOpfWithId(id);
    
    return firstItemrefElementsInOpfWithId;
  }
  
  /**
   * Gets item element in content opf, searched via href
   * @param file
   * @return
   */
  private GDataXMLElement getItemElementForFile(File file) {
    // Matches the manifest href exactly against the path relative to opfBaseDir; with no matching
    // item, get(0) throws.
    String href = contentOpfHrefOfFile(file);
    if (StringUtils.isBlank(href)) {
      logger.warn("Could not create item href in content opf for file: '"+file+"'.");
      return null;
    }
    List<GDataXMLElement> itemElementsInOpfWithHref = getItemElementsInOpfWithHref(href);
    
    return itemElementsInOpfWithHref.get(0);
  }

  private List<GDataXMLElement> getItemElementsInOpfWithHref(String href) {
    return getNodesInContentOpfForXpath(String.format(Locale.ENGLISH, "//_def_ns:item[@href = %s]", xpathLiteral(href)));
  }
  
  private List<GDataXMLElement> getItemElementsInOpfHrefEndingWith(String hrefSuffix) {
    return getNodesInContentOpfForXpath(String.format(Locale.ENGLISH, "//_def_ns:item[ends-with(@href, %s)]", xpathLiteral(hrefSuffix)));
  }
  
  private List<GDataXMLElement> getItemElementsInOpfWithMediaType(String mediaTypeValue) {
    // The value goes between single quotes unescaped, so it must not contain one; callers here
    // pass only media-type constants.
    return getNodesInContentOpfForXpath(String.format(Locale.ENGLISH, "//_def_ns:item[@media-type = '%s']", mediaTypeValue));
  }
  
  private GDataXMLElement getFirstItemrefElementsInOpfWithId(String id) {
    List<GDataXMLElement> itemrefElementsInOpfWithId = getItemrefElementsInOpfWithId(id);
    if (itemrefElementsInOpfWithId == null || itemrefElementsInOpfWithId.isEmpty()) {
      logger.warn("Could not get list of itemref elements in content.opf for id: "+id);
      return null;
    }
    
    return itemrefElementsInOpfWithId.get(0);
  }
  
  
  private List<GDataXMLElement> getItemrefElementsInOpfWithId(String id) {
    return getNodesInContentOpfForXpath(String.format(Locale.ENGLISH, "//_def_ns:itemref[@idref = %s]", xpathLiteral(id)));
  }

  

  /**
   * Binds _def_ns to the OPF namespace, which the package document uses as default namespace and
   * which XPath 1.0 can only match through a prefix.
   */
  private List<GDataXMLElement> getNodesInContentOpfForXpath(String xpath) {
    HashMap<String, String> namespaces = new HashMap<>();
    namespaces.put("_def_ns", ILPEPubManager.NAMESPACE_EPUB_OPF);
    return contentOpfRoot.nodesForXPath(xpath, namespaces);
  }
  
  
  /**
   * Removes the file's toc nav entries without renumbering.
   */
  private void deleteEntryInTocForFile(File singleFile) {
    deleteEntryInTocNavForFile(singleFile, false);
  }
  
  
  /**
   * Detaches every nav point whose href names the file, removes an li left empty by that,
   * optionally closes play order gaps, and writes the toc. An li that still holds a nested ol
   * stays, so child entries survive removal of their parent's link.
   */
  private void deleteEntryInTocNavForFile(File file, boolean neuerePlayorderBenutzen) {
    try {
      List<GDataXMLElement> nodes = getTocNavPointsForFile(file);
      logger.info("Deleting elements in toc nav for file : "+file);
      for (GDataXMLElement node : nodes) {
    	GDataXMLElement parentElement = node.parent();
        logger.info("Deleting element in toc: "+node.asXMLText());
        node.detach();
        // The parent is read before detach, since a detached node no longer has one.
        removeIfEmptyLiElement(parentElement);
      }
      
      if(neuerePlayorderBenutzen) {
    	  smoothPlayorder();
      }
      writeToc();
    } catch (Exception e) {
    	logger.error("Could not delete entry in toc for file '"+file+"'.", e);
    }
  }

/**
 * EPUB 3 only: detaches the li around each page-list link to the file and writes the toc.
 */
private void deleteEntryInTocPageListForFile(File file) {
	try {
		if(isEPUB2()) {
			logger.warn("Method deleteEntryInTocPageListForFile not implemented for EPUB2. Skipping.");
			return;
		}
		List<GDataXMLElement> nodes = getTocPageListAElementEntriesForFile(file);
		logger.info("Deleting elements in page list (in toc) for file : "+file);
		for (GDataXMLElement node : nodes) {
			logger.info("Deleting element in page list in toc: "+node.asXMLText());
			// The link's parent, the li in the toc layout, goes with it.
			node.parent().detach();
		}
		writeToc();
	} catch(Exception e) {
	  	logger.error("Could not delete entry in page list in toc for file '"+file+"'.", e);
	}
}
  
  /**
   * Detaches an li only when it has no child elements left; any other element is kept.
   */
  private void removeIfEmptyLiElement(GDataXMLElement li) {
	  if(li!=null && li.getName().equals("li")) {
		  if(li.children().size()==0) {
			  li.detach();
		  }
	  }
	  
  }

  
 
  
  public File getPreviousTopicForFile(File topicFile) {
	  
		  final int playOrderOfFile = playOrderOfFile(topicFile);
		  // No entry at one less gives null, including for play order 1 or a file whose entry
		  // lacks playOrder.
		  final int playOrderOfPreviousTopic = playOrderOfFile-1;
		  File fileWithPlayOrder = fileWithPlayOrder(playOrderOfPreviousTopic);
		  
		  return fileWithPlayOrder;
	  
  }
  
  public File getLastTopicFileInToc() {
	  List<GDataXMLElement> all = getTocNavMapArray();
	  // On EPUB 3 this is the last a element in document order, which in a nested toc sits in the
	  // deepest last branch; an empty toc makes get throw.
	  GDataXMLElement lastNavPoint = all.get(all.size()-1);
	  File topicFileForTocNav = getTopicFileForTocNav(lastNavPoint);
	  return topicFileForTocNav;
  }
  
  
  public File getFirstTopicFileInToc() {
	  List<GDataXMLElement> all = getTocNavMapArray();
	  GDataXMLElement lastNavPoint = all.get(0);
	  File topicFileForTocNav = getTopicFileForTocNav(lastNavPoint);
	  return topicFileForTocNav;
  }
  
  
  /**
   * Prunes playorder elements, so there are no gaps anymore between the elements (missing playorder numbers, e.g. 1,4,5).
   */
  private void smoothPlayorder() {
	  // Renumbers NCX play orders to 1..n while keeping their order: each nav point is inserted at
	  // index playOrder − 1, with null padding for gaps, then non-null entries get consecutive
	  // numbers. Example: orders 1, 4, 5 give [a, null, null, b, c] and become 1, 2, 3. With
	  // duplicate orders both stay, the later one inserted before the earlier.
	  List<GDataXMLElement> allTocNavPoints = getTocNavMapArray();
	  List<GDataXMLElement> clonedEntries= new ArrayList<>();
	  for (GDataXMLElement tocNavPoint : allTocNavPoints) {
		  int playOrderOfEntry = tocNavPoint.attributeIntForName_defaultValue(TOC_ATTRIBUTE_NAME_PLAY_ORDER, 0);
		  while(clonedEntries.size()<(playOrderOfEntry-1)) {
			  clonedEntries.add(null);
		  }
		  clonedEntries.add(playOrderOfEntry-1, tocNavPoint);
	  }	  
	  
	  int counter=1;
	  for (GDataXMLElement manualSortedEntry : clonedEntries) {
		  if(manualSortedEntry!=null) {
			  //Set correct (smooth) playorder entry:
			  GDataXMLAttribute appropriatePlayOrder = manualSortedEntry.attributeForName(TOC_ATTRIBUTE_NAME_PLAY_ORDER);
			  String newPlayOrder=""+counter;
			  appropriatePlayOrder.setValue(newPlayOrder);
			  
			  //Zähler erhöhen für nächste Play-Order:
			  counter++;
		  }
	  }
	  
  
  }
  
  
  /**
   * Returns the file of the first NCX navPoint below the toc's nav map whose playOrder equals the
   * number, or null. %d with Locale.ENGLISH keeps the digits ASCII so the attribute comparison can
   * match.
   */
  private File fileWithPlayOrder(int playOrder) {
		HashMap<String, String> namespaces = new HashMap<>();
		namespaces.put("epub", NAMESPACE_EPUB3_NCX);
		namespaces.put("xhtml", NAMESPACE_XHTML);
		namespaces.put("_def_ns", NAMESPACE_EPUB2_NCX);
	  
		final List<GDataXMLElement> navMapTags = getTocNavMapElement().nodesForXPath(String.format(Locale.ENGLISH, "descendant::_def_ns:navPoint[@playOrder='%d']", playOrder),namespaces);
		if(navMapTags==null || navMapTags.isEmpty()) {
			logger.warn("Could not find file with play order: '"+playOrder+"' in toc file: '"+getTocFile()+"'");
			return null;
		}
		if(navMapTags.size()>1) {
			logger.warn("Found more than one node for play order '"+playOrder+"'. Returning first.");
		}
		final File file = getTopicFileForTocNav(navMapTags.get(0));
		return file;
	}

   private int playOrderOfFile(File topicFile) {
	   final List<GDataXMLElement> tocNavPoints = getTocNavPointsForFile(topicFile);
	   // Missing playOrder reads as 0; a file with no toc entry makes get(0) throw.
	   return tocNavPoints.get(0).attributeIntForName_defaultValue(TOC_ATTRIBUTE_NAME_PLAY_ORDER, 0);
   }

  
  /**
   * Compares each nav point's href, anchors removed, with the file's bare name, so folders are
   * ignored and same-named files in different folders share entries. Returns a list in every case,
   * empty when nothing matches.
   */
  public  List<GDataXMLElement> getTocNavPointsForFile(File file) {

    String filename= file.getName();

	  List<GDataXMLElement> matching = new ArrayList<>();
    List<GDataXMLElement> allTocNavPoints = getTocNavMapArray();
      for (GDataXMLElement navPoint : allTocNavPoints) {
    	  String navPointHrefTopicFilename = getTopicHrefPathOfTocNavPoint(navPoint);
		  String navPointHrefTopicFilenamePruned = pruneTopicHTMLFilename(navPointHrefTopicFilename);

        if(navPointHrefTopicFilenamePruned.equals(filename)){
          matching.add(navPoint);
        }
      }
      
      if(matching.isEmpty()) {
    	  logger.warn("Could not find matching nav points for file '"+file+"'.");
      }
      
      return matching;
  }
  
  /**
   * Page-list counterpart of getTocNavPointsForFile, returning the matching a elements.
   */
  public  List<GDataXMLElement> getTocPageListAElementEntriesForFile(File file) {

	    String filename= file.getName();

		  List<GDataXMLElement> matching = new ArrayList<>();
		  List<GDataXMLElement> allTocNavPoints = getPageListAElementsInToc();
	      for (GDataXMLElement pageListAEntry : allTocNavPoints) {
	    	  String navPointHrefTopicFilename = getTopicHrefPathOfTocPageListEntry(pageListAEntry);
			  String navPointHrefTopicFilenamePruned = pruneTopicHTMLFilename(navPointHrefTopicFilename);

	        if(navPointHrefTopicFilenamePruned.equals(filename)){
	          matching.add(pageListAEntry);
	        }
	      }
	      
	      if(matching.isEmpty()) {
	    	  logger.warn("Could not find matching page list entry for file '"+file+"'.");
	      }
	      
	      return matching;
	  }
  
  /**
   * Collects nav points whose text matches the title alone, using textMatchesTopicTitleOrId's
   * title-only rules.
   */
  public List<GDataXMLElement> getTocNavPointsForTopicTitle (String topicTitle){
    List<GDataXMLElement> matchingNavPoints=new ArrayList<GDataXMLElement>();
    List<GDataXMLElement> allTocNavPoints = getTocNavMapArray();
    for (GDataXMLElement navPoint : allTocNavPoints) {
      String navPointText=this.getTextOfTocNavPoint(navPoint);
      if(textMatchesTopicTitleOrId("", topicTitle, navPointText)){
        matchingNavPoints.add(navPoint);
      }
    }
    
    if(matchingNavPoints.isEmpty()) {
    	logger.warn("Could not find matching nav points for topic title '"+topicTitle+"'.");
    }
    
    return matchingNavPoints;
  }
  
  public List<GDataXMLElement> getTocNavPointsForRegexTopicTitle (String regex){
	    List<GDataXMLElement> matchingNavPoints=new ArrayList<GDataXMLElement>();
	    List<GDataXMLElement> allTocNavPoints = getTocNavMapArray();
	    for (GDataXMLElement navPoint : allTocNavPoints) {
	      String navPointText=this.getTextOfTocNavPoint(navPoint);
	      // String.matches needs the whole text to match: 'Intro' matches 'In.*' but not 'ntr'.
	      if(navPointText.matches(regex)){
	        matchingNavPoints.add(navPoint);
	      }
	    }
	    
	    if(matchingNavPoints.isEmpty()) {
	    	logger.warn("Could not find matching nav points for regex pattern '"+regex+"'.");
	    }
	    
	    return matchingNavPoints;
	  }
  
  /**
   * Files can be null for blank or out-of-folder hrefs.
   */
  public List<File> getTopicFilesForTopicTitleRegex(String regex){
	  List<File> filesForTopicTitle = new ArrayList<>();
	  for (GDataXMLElement navPointForTopicTitle : getTocNavPointsForRegexTopicTitle(regex)) {
		  File file = getTopicFileForTocNav(navPointForTopicTitle);
		  filesForTopicTitle.add(file);
	  }
	  return filesForTopicTitle;
  }
  
  /**
   * Id-only match: the text up to the first space must equal topicId.
   */
  public List<GDataXMLElement> getTocNavPointsForTopicId (String topicId){
    List<GDataXMLElement> matchingNavPoints=new ArrayList<GDataXMLElement>();
    List<GDataXMLElement> allTocNavPoints = getTocNavMapArray();
    for (GDataXMLElement navPoint : allTocNavPoints) {
      String navPointText=this.getTextOfTocNavPoint(navPoint);
      if(textMatchesTopicTitleOrId(topicId, "", navPointText)){
        matchingNavPoints.add(navPoint);
      }
    }
    
    if(matchingNavPoints.isEmpty()) {
    	logger.warn("Could not find matching nav points for topic id '"+topicId+"'.");
    }
    
    return matchingNavPoints;
  }
  

  /**
   * Returns the file referenced by the direct XML parent of the file's first nav point; in an NCX
   * toc that is the enclosing navPoint.
   */
  public File parentTopicForTopic(File currentTopic) {
	  List<GDataXMLElement> tocNavPointsForFile = getTocNavPointsForFile(currentTopic);
	  if(tocNavPointsForFile==null) {
		  logger.error("Could not get parent topic for topic: "+currentTopic+" not get toc points for topic.");
		  return null;
	  }
	  if(tocNavPointsForFile.size()>1) {
		  logger.warn("Found multiple toc points for topic file: "+currentTopic+". Taking first to find parent topic.");
	  }
	  
	  GDataXMLElement tocPoint = tocNavPointsForFile.get(0);
	  
	  GDataXMLElement parent = tocPoint.parent();
	  if(parent==null) {
		  logger.warn("Could not determine parent for topic: "+currentTopic+". Parent toc point is null.");
		  return null;
	  }
	  
	  File parentFile = getTopicFileForTocNav(parent);
	  return parentFile;
  }

  
  /**
   * Depth of a toc entry, top level being 1. NCX counts one more per ancestor before navMap. XHTML
   * counts the ol elements passed while climbing to the nav: a in nav/ol/li/a gives 1, a in
   * nav/ol/li/ol/li/a gives 2. An unknown version returns 0.
   */
  public int levelOfTocPoint(GDataXMLElement tocPoint) {
	  if(isEPUB2()) {
		  
		  GDataXMLElement epochPoint=tocPoint;
		  int depth=1;
		  String parentName = epochPoint.parent().getName();
		while(!parentName.equals("navMap")) {
			epochPoint = epochPoint.parent();
			parentName = epochPoint.parent().getName();
			depth++;
		}
		  
		return depth;  
	  } else if (isEPUB3()) {
		  GDataXMLElement currentNavPoint=tocPoint;
		  GDataXMLElement currentParent = currentNavPoint.parent();
		  String parentName = currentParent.getName();
		  
		  int level=0;
		  while(!parentName.equals("nav")) {
			currentNavPoint=currentParent;
			currentParent = currentNavPoint.parent();
			parentName = currentParent.getName();
			if(currentNavPoint.getName().equals("ol")) {
				level++;
			}
		  }
		  return level;
	  } else {
		  logger.error("Cannot return hierarchy level of toc point. Epub version seems to be not 2 nor 3.");
		  return 0;
	  }
	  
	  
  }

  /**
   * Appends a toc entry for the file relative to the current last entry, after adding the optional
   * page number, topic reference, node id and anchor. An empty toc gets it as the first child,
   * wrapped in a new ol on EPUB 3. Otherwise a deeper level nests it under the last entry, the
   * same level makes it a sibling, and anything else, null included, goes to
   * addNavPointHigherInHierarchyForLevel.
   */
  public void addEntryToTocForFile(File file, String topicTitle, Integer level, String page, String topicReference, String nodeId, String anchorString) {

    GDataXMLElement newTocEntry=this.createTocNavPoint(file.getName(), topicTitle);

    if(StringUtils.isNotBlank(page)){
      addPageNumberAttribute(page, newTocEntry);
    }

    if(StringHelper.isNotBlank(topicReference)){
      addTopicReference(topicReference, newTocEntry);
    }

    if(StringHelper.isNotBlank(nodeId)){
      addNodeId(nodeId, newTocEntry);
    }

    // The anchor is appended to the href, so the entry links to file#anchor.
    if(StringHelper.isNotBlank(anchorString)){
      addAnchorStringToNavPoint(anchorString, newTocEntry);
    }

    List<GDataXMLElement> allNavPoints=this.getTocNavMapArray();
    if(allNavPoints==null || allNavPoints.isEmpty()){
      GDataXMLElement tocNavMapElement= this.getTocNavMapElement();
      
      if(isEPUB2()) {
    	  tocNavMapElement.addChild(newTocEntry);
      } else {
    	  GDataXMLElement ol = createNavPointOlElementEPUB3(newTocEntry);
    	  tocNavMapElement.addChild(ol);
      }

    } else{

      GDataXMLElement lastNavPoint =retrieveLastNavPoint();
      // The level is measured on the last entry in the flat list, not on the last top-level entry.
      int levelOfLastEntry=retrieveTitleLevelOfNavPoint(lastNavPoint, isEPUB2());


      boolean allowedToBeAddedAfterLast = isAllowedLevelToBeAddedAfterLast(level, levelOfLastEntry);
  	  if(!allowedToBeAddedAfterLast){
          logger.warn("Problem when adding entry for html file '"+file+"' and title '"+topicTitle+"'to toc. Input level is too low. Level of preceding entry is '"+levelOfLastEntry+"', input level is '"+level+"'. Adding anyway.");
      }
  	  
      // A jump of more than one level is only warned about above and still nests one level down:
      // level 4 after level 2 ends up at level 3.
      if(level!=null && level>levelOfLastEntry){
    	  addChildNavPoint(lastNavPoint, newTocEntry);
      }else if (level!=null && levelOfLastEntry==level){
    	  addSiblingToNavPoint(lastNavPoint, newTocEntry);
      }else{ //level<levelOfLastEntry
    	  addNavPointHigherInHierarchyForLevel(level, newTocEntry, lastNavPoint);
      }
    }
  }



  /**
   * After level n, levels up to n + 1 are allowed and deeper ones are not: after 2, levels 1, 2
   * and 3 pass and 4 fails. A null level fails.
   */
  public boolean isAllowedLevelToBeAddedAfterLast(Integer levelToAdd, int levelOfLastEntry) {
    boolean isAllowed=true;

    boolean isNotNull = levelToAdd!=null;
	if(isNotNull ){
  				if(levelToAdd.intValue()<levelOfLastEntry){
					isAllowed=true;
				} else if(levelToAdd == levelOfLastEntry){
				  isAllowed=true;
				} else if(levelToAdd > levelOfLastEntry &&
						levelToAdd -1 == levelOfLastEntry){ //Add child to last entry
				  isAllowed=true;
				} else if(levelToAdd > levelOfLastEntry &&
						levelToAdd - 1 > levelOfLastEntry) { //More than one level deeper than last entry
					  isAllowed=false;
				}
    }else {
    	isAllowed = false;
    }
	return isAllowed;
  }

  public boolean isAllowedLevelToBeAddedAfterLast(Integer level) {
	  
    GDataXMLElement lastTocPoint = retrieveLastNavPoint();
    if(lastTocPoint != null){
      int lastLevel=retrieveTitleLevelOfNavPoint(lastTocPoint, isEPUB2());
      return isAllowedLevelToBeAddedAfterLast(level, lastLevel);
    } else{ //No others in toc, only first toc point can be level 1:
      // With no entries only level 1 passes; a null level throws on intValue here.
      return level.intValue()==1;
    }
}
  
  /**
   * Last nav point in the flat list, or null for an empty toc.
   */
  public GDataXMLElement retrieveLastNavPoint() {
	  List<GDataXMLElement> allNavPoints = getTocNavMapArray();
	  if(allNavPoints!=null && !allNavPoints.isEmpty()) {
	    return allNavPoints.get(allNavPoints.size()-1);
	  }
	  return null;
  }

  public void addTopicReference(String topicReference, GDataXMLElement newTocPoint){
    GDataXMLElement parentNode=newTocPoint;
    //In epub 3 the parent element must be the <a>-element
    if(isEPUB3() && !parentNode.getName().equals("a") && parentNode.hasChildren()){
      // On EPUB 3 an li is swapped for its first a child, where the ilp attributes belong; an
      // element without children keeps the attribute itself.
      List<GDataXMLElement> linkElements = parentNode.elementsForName("a");
      parentNode=linkElements.get(0);
    }
    parentNode.addAttribute(new GDataXMLAttribute(TOC_ATTRIBUTE_NAME_TOPIC_REFERENCE, topicReference, ILP_NAMESPACE));
  }

  /**
   * Same placement rule as addTopicReference, for ilp:nodeId.
   */
  public void addNodeId(String nodeId, GDataXMLElement newTocPoint){
    GDataXMLElement parentNode=newTocPoint;
    //In epub 3 the parent element must be the <a>-element
    if(isEPUB3() && !parentNode.getName().equals("a") && parentNode.hasChildren()){
      List<GDataXMLElement> linkElements = parentNode.elementsForName("a");
      parentNode=linkElements.get(0);
    }
    parentNode.addAttribute(new GDataXMLAttribute(TOC_ATTRIBUTE_NAME_NODE_ID, nodeId, ILP_NAMESPACE));
  }

  /**
   * Appends '#anchor' to the href of the entry's a element (the entry itself or its child):
   * ch1.xhtml with sec2 gives ch1.xhtml#sec2. An NCX navPoint has no a child and is left
   * unchanged.
   */
  public void addAnchorStringToNavPoint(String anchorString, GDataXMLElement newNavPointTocEntry) {

    GDataXMLElement aElem=newNavPointTocEntry;
    if(!aElem.getName().equals("a")){
      aElem=aElem.elementForName_defaultElement("a", null);
    }
    if(aElem==null){
      return;
    } //Else append anchor to href:
    GDataXMLAttribute hrefAttribute=aElem.attributeForName("href");
    String hrefValue=hrefAttribute.getValue();
    hrefValue=hrefValue+"#"+anchorString;

    aElem.removeAttribute(hrefAttribute);
    aElem.addAttribute(new GDataXMLAttribute("href", hrefValue));

  }

  /**
   * True when the entry's a element has an href containing '#'; false when there is no a element.
   */
  public static boolean navPointHasAnchor(GDataXMLElement navPointTocEntry) {
    GDataXMLElement aElem=navPointTocEntry;
    if(!aElem.getName().equals("a")){
      aElem=aElem.elementForName_defaultElement("a", null);
    }
    if(aElem==null){
      return false;
    } else{
      GDataXMLAttribute hrefAttribute=aElem.attributeForName("href");
      if(hrefAttribute.getValue().contains("#")){
        return true;
      } else {
        return false;
      }
    }
  }
  
  /**
   * Returns the text after '#' in the entry's href, or an empty string when there is no a element.
   */
  public static String getAnchorInNavPoint(GDataXMLElement navPointTocEntry) {
	    GDataXMLElement aElem=navPointTocEntry;
	    if(!aElem.getName().equals("a")){
	      aElem=aElem.elementForName_defaultElement("a", null);
	    }
	    if(aElem==null){
	      return "";
	    } else{
	      GDataXMLAttribute hrefAttribute=aElem.attributeForName("href");
	      String value = hrefAttribute.getValue();
	      final String anchorValue = StringHelper.extractString_after(value, "#");
	      return anchorValue;
	    }
	  }
  
  

  /**
   * Attaches the new entry higher up for a level below the last entry's. From the last entry's
   * parent container it climbs until a container's level equals the requested one and appends the
   * entry to that container's own parent container. The loop also ends when the parent becomes
   * null or stops changing, in which case nothing is added.
   */
  public void addNavPointHigherInHierarchyForLevel(Integer level, GDataXMLElement newTocPoint, GDataXMLElement lastNavPoint){
    /*
    <parent>
      <parent>
        <item>New Item in level 2</item>
      </parent>
      <lastItem>last level 3 Item>level 3</lastItem>
    </parent>

     <parent>
      <parent>
        <item>New Item in level 2</item>
        <item>New Item in level 2</item>
      </parent>
      */

    GDataXMLElement parent= retrieveParentNavPointInToc(lastNavPoint);
    GDataXMLElement previousParent=null;
    //Repeat until parent is in hierarchy level directly above current hierarchy level, otherwise escape by previousParent!=parent because max value reached
    while(parent!=null && parent!=previousParent){

      int parentLevel = retrieveTitleLevelOfNavPoint(parent, isEPUB2());
      if(parentLevel == level){
        GDataXMLElement parentsParent = retrieveParentNavPointInToc(parent);
        parentsParent.addChild(newTocPoint);
        break;
      }
      previousParent=parent;
      parent=parent.parent();
    }
  }

  /**
   * Searches the next parent navigationPoint. Skip TOC_NAV-tag in epub 3
   * @param lastNavPoint
   */
  public  GDataXMLElement retrieveParentNavPointInToc(GDataXMLElement lastNavPoint) {
	  // NCX: the parent element (navPoint or navMap); XHTML: the nearest enclosing ol, or null
	  // once the nav is reached.
	  if(isEPUB2()) {
		  return lastNavPoint.parent();
	  } else {
		  return retrieveNextParentOlElement(lastNavPoint);
	  }

}

  /**
   * Appends the entry to the same container as the last entry.
   */
  private  void addSiblingToNavPoint(GDataXMLElement lastNavPoint, GDataXMLElement newTocEntry) {
	 if(isEPUB2()) {
		 //Add sibling after last item: -> add as sub (parent) entry:
		  lastNavPoint.parent().addChild(newTocEntry);
	 } else {
		 GDataXMLElement parentOl = retrieveNextParentOlElement(lastNavPoint);
		 parentOl.addChild(newTocEntry);
	 }

	
}

/**
  * Traverses parents in xml until 'ol'-tag is found, returns null when a 'nav'-tag is reached before
  * @param lastNavPoint
  * @return
  */
private static GDataXMLElement retrieveNextParentOlElement(GDataXMLElement lastNavPoint) {
	  // Climbs from the element's parent until an ol, returning null when a nav is met first.
	  GDataXMLElement currentParent=lastNavPoint.parent();
	  String elementName = currentParent.getName();

	  while(!elementName.equals("ol")){
		  
		  if(elementName.equals("nav")) {
			  logger.warn("Could not find next parent <ol> element. Reached <nav> element.");
			  return null;
		  }

		  currentParent= currentParent.parent();
		  elementName = currentParent.getName();
  	  }
	  return currentParent;
  }

/**
   * Adds newTocEntry as child to the last toc entry
   * @param lastNavPoint
   * @param newTocEntry
   */
  private void addChildNavPoint(GDataXMLElement lastNavPoint, GDataXMLElement newTocEntry) {
	  // NCX nests the navPoint inside the last one; XHTML wraps the new li in a new ol appended to
	  // the li that holds the last a element.
	  if(isEPUB2()) {
		  lastNavPoint.addChild(newTocEntry);
	  } else {
		  GDataXMLElement ol = createNavPointOlElementEPUB3(newTocEntry);
		  
		  lastNavPoint.parent().addChild(ol);
	  }
}
  
  /**
   * Wraps an entry in a fresh XHTML ol.
   */
  public  GDataXMLElement createNavPointOlElementEPUB3 (GDataXMLElement navPoint) {
	  GDataXMLElement olElement = new GDataXMLElement("ol");
	  olElement.setNamespace(Namespace.getNamespace(NAMESPACE_XHTML));
	  olElement.addChild(navPoint);
	  return olElement;
  }


  /**
   * Puts ilp:pageNumber on the first navLabel for NCX, or on the a element (the entry itself or
   * its first a child) for XHTML; if that element is missing, get(0) throws.
   */
  public  void addPageNumberAttribute(String page, GDataXMLElement tocEntry) {
    if(isEPUB2()){
    	//Find nav-point
        GDataXMLElement navPointTag=tocEntry.elementsForName("navLabel").get(0);
        GDataXMLAttribute pageNumberAttribute = new GDataXMLAttribute("pageNumber", page, ILP_NAMESPACE);
        navPointTag.addAttribute(pageNumberAttribute);
    }else if (isEPUB3()){
      //Find link-point:
      GDataXMLElement navPointTag= tocEntry;
      if(!tocEntry.getName().equals("a")){
    	  navPointTag=tocEntry.elementsForName("a").get(0);
      }
      GDataXMLAttribute pageNumberAttribute = new GDataXMLAttribute("pageNumber", page, ILP_NAMESPACE);
      navPointTag.addAttribute(pageNumberAttribute);
    }
  }
  
  
  /**
   * Returns the attributes of navLabel (NCX) or the a element (XHTML) in a new list, empty for an
   * unknown version.
   */
  public List<GDataXMLAttribute> retrieveAllAttributesOfNavPoint(GDataXMLElement navPointTag) {
	  List<GDataXMLAttribute> attributes = new ArrayList<>();
	    if(isEPUB2()){
	    	//Find nav-point
	        GDataXMLElement navPointTagElem=navPointTag.elementsForName("navLabel").get(0);
	        List<GDataXMLAttribute> navLabelAttributes = navPointTagElem.getAttributes();
	        if(navLabelAttributes!=null && !navLabelAttributes.isEmpty()) {
	        	attributes.addAll(navLabelAttributes);
	        }
	    }else if (isEPUB3()){
	      //Find link-point:
	      GDataXMLElement navPointTagElem= navPointTag;
	      if(!navPointTag.getName().equals("a")){
	    	  navPointTagElem=navPointTag.elementsForName("a").get(0);
	      }
	      List<GDataXMLAttribute> navLabelAttributes = navPointTagElem.getAttributes();
	      if(navLabelAttributes!=null && !navLabelAttributes.isEmpty()) {
	        	attributes.addAll(navLabelAttributes);
	      }
	    }
	    return attributes;
	  }
  
  /**
   * 
   * @param insertedFile
   * @param title
   * @param positionFile
   * @param positionTitle
   * @param positionOption
   * @param writeToc
   */
  public void addEntryToTocForFile(File insertedFile, String title, File positionFile, String positionTitle, PositionInsertTopic positionOption, boolean writeToc) {
    // Inserts a toc entry before or after the first entry whose text matches positionTitle, fixes
    // NCX play orders and optionally writes the toc. On XHTML the new li goes next to the li
    // around the matched a, so it lands at that entry's level. When no title matches,
    // positionTocEntry is null and the resulting exception is logged as a warning with nothing
    // inserted.
    try {
      
      List<GDataXMLElement> tocEntries = getTocNavPointsForTopicTitle(positionTitle);
      final GDataXMLElement positionTocEntry;
      if(tocEntries!=null && !tocEntries.isEmpty()) {
    	  positionTocEntry=tocEntries.get(0);
      } else {
    	  positionTocEntry=null;
      }
      
      GDataXMLElement newTocEntry = createTocNavPoint(insertedFile.getName(), title);
      
      if (positionOption.equals(PositionInsertTopic.POSITION_AFTER_TOPIC)) {
        if(isEPUB2()) {
        	positionTocEntry.insertAfter(newTocEntry);
        } else if((isEPUB3())) {
        	positionTocEntry.parent().insertAfter(newTocEntry);
        }
      } else if (positionOption.equals(PositionInsertTopic.POSITION_BEFORE_TOPIC)) {
        if(isEPUB2()) {
          positionTocEntry.insertBefore(newTocEntry);
          } else if (isEPUB3()) {
            positionTocEntry.parent().insertBefore(newTocEntry);
          }
        }
      // Runs after insertion, so the entry list read inside setCorrectPlayOrder already holds the
      // new entry and must skip it.
      setCorrectPlayOrder(positionOption, positionTocEntry, newTocEntry);
      if (writeToc) {
        writeToc();
      }
    } catch (Exception e) {
    	logger.warn("Could not add entry to toc for file '"+insertedFile+"'.", e);
    }
  }


  /**
   * Writes the toc after inserting.
   */
  public void addEntryToTocForFile(File insertedFile, String title, File positionFile, String positionTitle, PositionInsertTopic positionOption) {
    addEntryToTocForFile(insertedFile, title, positionFile, positionTitle,  positionOption, true);
  }
  
  
  /**
   * 
   * @param pageList
   * @throws GDataXMLException
   */
  public void addPageList(List<ILPEpubPageListItem> pageList) throws GDataXMLException {
    // EPUB 3 only: for each nav found by name under tocRoot that has an attribute valued
    // page-list, appends a new ol with one li/a per item, href from the file name and text from
    // the page number. Each call appends another ol.
    if (isEPUB3()) {
      List<GDataXMLElement> navList = tocRoot.elementsForName(XML_ELEMENT_NAME_TOC_NAV);
      for (GDataXMLElement nav : navList) {
        List<GDataXMLAttribute> navAttributes = nav.getAttributes();
        for (GDataXMLAttribute navAttribute : navAttributes) {
          // Any attribute with this value counts, not only epub:type.
          if (navAttribute.getValue().equals("page-list")) {
            GDataXMLElement pageListElement = new GDataXMLElement("ol");
            pageListElement.setNamespace(Namespace.getNamespace(NAMESPACE_XHTML));
            nav.addChild(pageListElement);
            for (ILPEpubPageListItem pageListItem : pageList) {
              GDataXMLElement listItem = new GDataXMLElement("li");
              pageListElement.addChild(listItem);
              GDataXMLElement aElement = new GDataXMLElement("a");
              listItem.addChild(aElement);
              listItem.setNamespace(Namespace.getNamespace(NAMESPACE_XHTML));
              aElement.addAttribute(new GDataXMLAttribute("href", pageListItem.getFileName()));
              aElement.setNamespace(Namespace.getNamespace(NAMESPACE_XHTML));
              aElement.setStringValue(pageListItem.pageNumber);
            }
          }
        }
      }
      this.setTocRoot(tocRoot);
    } else { //Not implemented for EPUB 2
      logger.error("Method addPageList not implemented for EPUB2! Only for EPUB3. Nothing added.");
    }
  }

  /**
   * NCX only: the new entry gets the position entry's play order (before) or one more (after);
   * inserting before also moves the position entry up by one, and every other entry at position +
   * 1 or above gets one more. Example: position 3, inserting before: new 3, position 4, old 4 and
   * 5 become 5 and 6. A position entry without playOrder throws.
   */
  public void setCorrectPlayOrder(PositionInsertTopic positionOption, GDataXMLElement positionTocEntry,
      GDataXMLElement newTocEntry) throws Exception {
    if(isEPUB2()) {
      List<GDataXMLElement> tocEntries = getTocNavMapArray();
      
      int playOrderOfPositionElem=positionTocEntry.attributeIntForName_defaultValue("playOrder", 0);
      if(playOrderOfPositionElem==0) {
        throw new Exception("Could not detect play order of anchor element: '"+ positionTocEntry +"'.");
      }
      
      if(positionOption.equals(PositionInsertTopic.POSITION_BEFORE_TOPIC)) {
        GDataXMLAttribute playOrderAttriNewTopic = new GDataXMLAttribute("playOrder", Integer.toString(playOrderOfPositionElem));
        newTocEntry.addAttribute(playOrderAttriNewTopic);
        
        GDataXMLAttribute attribute = positionTocEntry.attributeForName("playOrder");
        attribute.setValue(Integer.toString(playOrderOfPositionElem+1));
      } else if(positionOption.equals(PositionInsertTopic.POSITION_AFTER_TOPIC)) {
        GDataXMLAttribute playOrderAttriNewTopic = new GDataXMLAttribute("playOrder", Integer.toString(playOrderOfPositionElem+1));
        newTocEntry.addAttribute(playOrderAttriNewTopic);
      }
      
      //Shift all following entries:
      int counter=playOrderOfPositionElem+1;
      
      for (GDataXMLElement entry : tocEntries) {
        int playOrder = entry.attributeIntForName_defaultValue("playOrder", 0);
        // The new and position entries are excluded because their numbers were set above.
        if (playOrder >= counter && !(entry.equals(newTocEntry)) && !(entry.equals(positionTocEntry))) {
          GDataXMLAttribute playOrderAttriOldTopic = entry.attributeForName("playOrder");
          playOrderAttriOldTopic.setValue(Integer.toString(playOrder+1));
        }
      }
    }
  }
  
  /**
   * Builds an unattached entry: an NCX navPoint with an id from the base name, a CDATA label and a
   * content src, or an XHTML li holding an a with the title and href. Returns null for an unknown
   * version.
   */
  public GDataXMLElement createTocNavPoint(String filenameInUnpackedEpub, String title) {
	 
	  if(isEPUB2()){
		
		  GDataXMLElement  navPoint = new GDataXMLElement("navPoint");
		  navPoint.setNamespace(Namespace.getNamespace(NAMESPACE_EPUB2_NCX));
		  
		  
		  // The id is the file name without extension, e.g. ch1.xhtml gives ch1.
		  String id=FilenameUtils.getBaseName(filenameInUnpackedEpub).replace("\\", "/");
		  
		  GDataXMLAttribute attribute = new GDataXMLAttribute("id", id);
		  navPoint.addAttribute(attribute);
		  
		  GDataXMLElement    navLabel = new GDataXMLElement("navLabel");
		  navLabel.setNamespace(Namespace.getNamespace(NAMESPACE_EPUB2_NCX));
		  
		  GDataXMLElement    text = new GDataXMLElement("text");
		  text.setNamespace(Namespace.getNamespace(NAMESPACE_EPUB2_NCX));
		  text.addTextAsCData(title);
		  
		  navLabel.addChild(text);
		  navPoint.addChild(navLabel);
		  
		  GDataXMLElement    content = new GDataXMLElement("content");
		  content.setNamespace(Namespace.getNamespace(NAMESPACE_EPUB2_NCX));
		  content.addAttribute(new GDataXMLAttribute("src", filenameInUnpackedEpub));
		  navPoint.addChild(content);
		  return navPoint;
	  } else if(isEPUB3()) {
		  
		  GDataXMLElement liElement=GDataXMLElement.elementWithName("li");
		  liElement.setNamespace(Namespace.getNamespace(NAMESPACE_XHTML));
		  
		  GDataXMLElement aElement=GDataXMLElement.elementWithName("a");
		  aElement.setNamespace(Namespace.getNamespace(NAMESPACE_XHTML));
		  
		  aElement.setStringValue(title);
		  aElement.addAttribute(new GDataXMLAttribute("href", filenameInUnpackedEpub));
		  liElement.addChild(aElement);
		  return liElement;
	  }
	  logger.warn("Could not create toc nav point for file with filename '"+filenameInUnpackedEpub+"'. Unknown epub version!");
	  return null;
  }
  
  /**
   * Toc muss vorhanden sein und wird mit neuem root element ersetzt
   * @param newTocFile
   */
  public void rewriteTocRootWithNewToc( File newTocFile ) {
	    // Parses the file and makes its root the in-memory toc; nothing is written and getTocFile
	    // keeps the old path. Parse failures are logged and leave tocRoot unchanged.
	    try {
	      final LocalEntityResolver   resolver = LocalEntityResolver.getInstance();
	      GDataXMLDocument newTocDocument = new GDataXMLDocument(newTocFile, resolver);

	      GDataXMLElement newTocRoot = newTocDocument.getRootElement();
	      setTocRoot( newTocRoot );
	  } catch (Exception e) {
	      logger.error("Could not parse new toc file as xml doc: '" + newTocFile + "' Reason: "  + e.getMessage(), e);
	  }
  }

  /**
   * Returns the toc nav's links, or the page-list's when the toc nav has none, or an empty list
   * when both are empty; the XHTML queries are used whatever the version.
   */
  public List<GDataXMLElement> getNavPointsInTocNav_ifEmptyFromPageList(){
	  checkPreCondition_isExistingUnpackedEpub();
	  GDataXMLElement root = getOrInitTocRoot();
	  List<GDataXMLElement> allATagElementsInTocNav = getAllAElementsInTocNav(root);
	  
	  if(allATagElementsInTocNav.size() == 0){
		  List<GDataXMLElement> allPageListElements = getAllAElementsInPageList(root);
		  if(allPageListElements.size() != 0){
			return allPageListElements;
		  }
		  logger.error("Neither toc nor pageList in epub!");
		  return new ArrayList<GDataXMLElement>();
	  }
	  
	  return allATagElementsInTocNav;

  }

  
  public List<GDataXMLElement> getTocNavMapArray() {
	  // The precondition check only logs; the method goes on with whatever toc loads.
	  checkPreCondition_isExistingUnpackedEpub();
      GDataXMLElement root = getOrInitTocRoot();
      
      return navPointsInElement(root, this);
  }
  
  
  
 
  
  public List<GDataXMLElement> getPageListAElementsInToc() {
	  checkPreCondition_isExistingUnpackedEpub();
	  GDataXMLElement rootFromToc = getOrInitTocRoot();

	  return getAllAElementsInPageList(rootFromToc);
	  
  }

	/**
	 * Loads the toc on first use and can still return null when loading fails.
	 */
	private GDataXMLElement getOrInitTocRoot() {
		GDataXMLElement rootFromToc = this.getTocRoot();
		
		if(rootFromToc==null) {
			this.initialiseToc();
			rootFromToc=this.getTocRoot();
		}
		return rootFromToc;
	}

	/**
	 * Precondition for getting toc as nav-points:
	 * 1. Epub must be unpacked from previous zip/epub
	 */
	private boolean checkPreCondition_isExistingUnpackedEpub() {
		
		File unpackedEpubTmpFolder = this.getUnpackedEpubFolder();
		// Needs the folder to exist and the unpacked flag set; a null folder throws.
		boolean existsUnpackedFolderWithFiles=unpackedEpubTmpFolder.exists() && isUnpacked();
		if(!existsUnpackedFolderWithFiles){
			logger.error("Could not find folder with extracted epup for path: "+unpackedEpubWorkFolder , new Exception());			
			return false;
			
		}
		
		return true;
	}
	
	 /**
	  * NCX: navPoint elements found by name under the element; XHTML: all links in the toc nav in
	  * document order. Errors are logged and give an empty list.
	  */
	 public static List<GDataXMLElement> navPointsInElement(GDataXMLElement element, ILPEPubManager epubManager) {
			List<GDataXMLElement> navPoints = new ArrayList<>();
			
			try {
				if(epubManager.isEPUB2()) {
					navPoints = element.elementsForName("navPoint");
				} else {
					navPoints =  getAllAElementsInTocNav(element);
				}
				
				if(navPoints.isEmpty()) {
					logger.warn("Could not find toc nav points, toc nav is empty!!");
				}
			} catch(Exception e) {
				logger.error("Could not get toc nav points in epub: "+e);
			} 
			return navPoints;
	 }

	 /**
	  * Prefix bindings for the XHTML toc queries: epub for the ops namespace and xhtml for XHTML.
	  */
	 private static HashMap<String, String> getNamespaceMapForEpub3() {
		 
			HashMap<String, String> namespaces=new HashMap<String, String>();
			namespaces.put("epub", NAMESPACE_EPUB3_NCX);
			namespaces.put("xhtml", NAMESPACE_XHTML);
			return namespaces;
	}
	 
	/**
	 * The path starts with //, so the whole tree containing root is searched, not only its
	 * subtree.
	 */
	private static List<GDataXMLElement> getAllAElementsInTocNav(GDataXMLElement root) {
		List<GDataXMLElement> allAElementsInTocNav = root.nodesForXPath("//xhtml:nav[@epub:type = 'toc']//xhtml:a", ILPEPubManager.getNamespaceMapForEpub3());
		return allAElementsInTocNav;
	}
	
	public static GDataXMLElement getTocNavElementInElement(GDataXMLElement root) {
		List<GDataXMLElement> allAElementsInTocNav = root.nodesForXPath("//xhtml:nav[@epub:type = 'toc']", ILPEPubManager.getNamespaceMapForEpub3());
		if(allAElementsInTocNav.isEmpty()) {
			return null;
		}
		return allAElementsInTocNav.get(0);
	}
	
	public static GDataXMLElement getPageListNavElementInElement(GDataXMLElement root) {
		List<GDataXMLElement> pageListNav = root.nodesForXPath("//xhtml:nav[@epub:type = 'page-list']", ILPEPubManager.getNamespaceMapForEpub3());
		if(pageListNav.isEmpty()) {
			return null;
		}
		return pageListNav.get(0);
	}
	
	private static List<GDataXMLElement> getAllAElementsInPageList(GDataXMLElement root) {
		List<GDataXMLElement> pageListAElements = root.nodesForXPath("//xhtml:nav[@epub:type = 'page-list']//xhtml:a", ILPEPubManager.getNamespaceMapForEpub3());
		return  pageListAElements;
	}
	
	
  /**
   * getTocNavElementInElement
   * @return
   */
  public GDataXMLElement getTocNavMapElement() {
	  // NCX: first navMap under the toc root; XHTML: the toc nav. Errors are logged and give null.
	  checkPreCondition_isExistingUnpackedEpub();
	try {
		GDataXMLElement tocNavMapElement=null;
		
		if(isEPUB2()) {
			tocNavMapElement = tocRoot.elementsForName("navMap").get(0);
			return tocNavMapElement;
		} else {
			return getTocNavElementInElement(tocRoot);
		}
	} catch(Exception e) {
		logger.error("Could not get toc nav map element.", e);
	}
	    
	  return null;
  }
	
  /**
   * getPageListNavElementInElement
   * @return
   */
  public GDataXMLElement getTocPageListNavElement() {
	  // NCX: second navMap-named element; XHTML: the page-list nav.
	  checkPreCondition_isExistingUnpackedEpub();
	try {
		GDataXMLElement tocNavMapElement=null;
		
		if(isEPUB2()) {
			tocNavMapElement = tocRoot.elementsForName("navMap").get(1);
			return tocNavMapElement;
		} else {
			return getPageListNavElementInElement(tocRoot);
		}
	} catch(Exception e) {
		logger.error("Could not get page list element.", e);
	}
	    
	  return null;
  }
  
  /**
   * NCX: third navMap-named element; XHTML: the third child of body. The createTocFile skeleton
   * has only two body children, so there the lookup fails, is logged and returns null.
   */
  public GDataXMLElement getTocLandmarkElement() {
	  checkPreCondition_isExistingUnpackedEpub();
	try {
		List<GDataXMLElement> children;
	  
		
		if(isEPUB2()) {
			return tocRoot.elementsForName("navMap").get(2);
		} else {
			children = tocRoot.elementForName_defaultElement("body", null).children();
			return children.get(2);
		}
	} catch(Exception e) {
		logger.error("Could not get page list element.", e);
	}
	    
	  return null;
  }

  /**
   * Recognises the toc item: NCX media type on EPUB 2; on EPUB 3 the XHTML media type plus
   * properties exactly nav after trimming, so properties with more than one value do not qualify.
   * An item without media-type throws.
   */
  private boolean isNcxItem(GDataXMLElement item) {
    String mediaType = item.attributeForName("media-type").stringValue();
    String directProperties=item.attributeForName_defaultValue("properties","").trim();
    if(isEPUB2()){
      return OPF_MEDIA_TYPE_NCX_EPUB2.equals(mediaType);
    } else { //EPUB3
      boolean isNavFile=OPF_PROPERTIES_NCX_EPUB3.equals(directProperties);
      boolean valueCorrect=OPF_MEDIA_TYPE_NCX_EPUB3.equals(mediaType);
      return valueCorrect && isNavFile;
    }
  }

  /**
   * Gets hierarchy between toc nav points inserted in a nav element.
   */
	public  static int retrieveTitleLevelOfNavPoint(GDataXMLElement navPoint, boolean isEPUB2) {
		// Level counted from 1. NCX adds one per ancestor before navMap. XHTML adds one per
		// enclosing ol whose parent is not the nav: nav/ol/li/a gives 1, nav/ol/li/ol/li/a gives
		// 2.
		GDataXMLElement currentNavPoint = navPoint;
		int level = 1;
		if(isEPUB2) {
			GDataXMLElement parent = currentNavPoint.parent();
			while (!parent.getName().equals("navMap")) {
				level++;
				currentNavPoint = parent;
				parent = currentNavPoint.parent();
			}
		} else {
			GDataXMLElement parent = retrieveNextParentOlElement(currentNavPoint);
			while (!parent.parent().getName().equals("nav")) {
				level++;
				currentNavPoint = parent;
				parent = retrieveNextParentOlElement(currentNavPoint);
			}
		}
		
		
		
		return level;
	}

	public static String extractCDATAStringFromTocPoint(GDataXMLElement navPoint) {

		String textValue = navPoint.elementsForName("text").get(0).textValue();
		// Strips literal CDATA markers when the value carries them, e.g. '<![CDATA[Intro]]>' gives
		// 'Intro'; other values come back unchanged.
		if (textValue.startsWith("<![CDATA[") && textValue.endsWith("]]>")) {
			textValue = StringHelper.extractString_after(StringHelper.extractStringFrom_until(textValue, "]]>"), "<![CDATA[");
		}
		return textValue;
	}
  
  /**
   * 
   * @param tocNavPoint
   * @return
   */
  public String retrievePageNumberFromTocPoint(GDataXMLElement tocNavPoint){
      // Reads ilp:pageNumber from navLabel (NCX) or the element itself (XHTML), falling back to an
      // unnamespaced pageNumber; null when neither exists. On XHTML the a element must be passed,
      // since addPageNumberAttribute puts the attribute there.
      GDataXMLElement navPointTag;
      if (isEPUB2()) {
        navPointTag = tocNavPoint.elementsForName("navLabel").get(0);
      } else {
        navPointTag = tocNavPoint;
      }
      GDataXMLAttribute pageNumberAttribute=navPointTag.attributeForName("pageNumber", ILP_NAMESPACE);
      if(pageNumberAttribute==null){
    	  //Try without namespace, perhaps pageNumber added automatically whithout namespace:
    	  pageNumberAttribute=navPointTag.attributeForName("pageNumber", null);
    	  
    	  if(pageNumberAttribute==null) {
    		  logger.error("Could not find page number attribute for toc entry - neither with ilp namespace, nor with no namespace: "+tocNavPoint.asXMLText());
    		  return null;
    	  } else {
    		  logger.warn("Could not find page number attribute for toc entry with ilp namespace, but found it with no namespace: "+tocNavPoint.asXMLText());
    		  return pageNumberAttribute.getValue();
		}
	}
      return pageNumberAttribute.getValue();
  }

/**
 * Trimmed heading1 value, or an empty string when the attribute is missing.
 */
public String retrieveHeading1Value(GDataXMLElement navPoint) {
	GDataXMLAttribute heading1Attribute = retrieveHeading1Attribute(navPoint);
	if(heading1Attribute!=null) {
		
		return StringHelper.trimAll(heading1Attribute.getValue());
	} else {
		return "";
	}
}

public GDataXMLAttribute retrieveHeading1Attribute(GDataXMLElement navPoint) {
	GDataXMLAttribute value;
	// NCX reads from navLabel, XHTML from the element passed; null when absent.
	if(isEPUB2()){
	    value = navPoint.elementsForName("navLabel").get(0).attributeForName(ATTRIBUTE_NAME_TOC_POINTS_HEADING1, ILPEPubManager.ILP_NAMESPACE);
	} else { //EPUB3
		value = navPoint.attributeForName(ATTRIBUTE_NAME_TOC_POINTS_HEADING1, ILPEPubManager.ILP_NAMESPACE);
	}
	return value;
}

  /**
   * NCX: src of the first content child; XHTML: href of the element itself, so the a element must
   * be passed. Empty string when absent.
   */
  public String getTopicHrefPathOfTocNavPoint(GDataXMLElement tocNavPoint){
    String topicFilePath="";
    if(isEPUB2()){
      GDataXMLElement contentElemTag = tocNavPoint.elementsForName("content").get(0);
      topicFilePath=contentElemTag.attributeForName_defaultValue("src", "");
    } else { //EPUB3
      topicFilePath=tocNavPoint.attributeForName_defaultValue("href", "");
    }
    return topicFilePath;
  }
  
  public String getTopicHrefPathOfTocPageListEntry(GDataXMLElement pageListPoint){
	    String topicFilePath="";
	    if(isEPUB2()){
	    	GDataXMLElement contentElemTag = pageListPoint.elementsForName("content").get(0);
	    	topicFilePath=contentElemTag.attributeForName_defaultValue("src", "");
	    } else { //EPUB3
	    	topicFilePath=pageListPoint.attributeForName_defaultValue("href", "");
	    }
	    return topicFilePath;
	  }

  /** Sets the topic web file path/href of the passed toc point
   * 
   * @param navPoint
   * @param relativePath path value relative to the base directory of this manager!
   */
  public void setTopicFilenameOfTocNavPoint(GDataXMLElement navPoint, String relativePath) {
    // Overwrites an existing src or href, which must already be there.
    if(isEPUB2()){
      GDataXMLElement contentElemTag = navPoint.elementsForName("content").get(0);
      contentElemTag.attributeForName("src").setValue(relativePath);
    } else { //EPUB3
      navPoint.attributeForName("href").setValue(relativePath);
    }
  }

  /**
   * This is the <a>-element in epub3, and the <text>-element in epub2 which contains the title of the topic
   * @param referenceElement
   * @return
   */
  public GDataXMLElement retrieveElementContainingTopicTitleInTocPoint(GDataXMLElement referenceElement) {
    // NCX: the first text element found by name under the given element. XHTML: the element itself
    // when it is an a without children, else its first a child; null when none is found.
    GDataXMLElement          elementContainingTopicFile = null;
    if(isEPUB2()){
      List<GDataXMLElement> textElements = referenceElement.elementsForName("text");
      if(textElements!=null && !textElements.isEmpty()){
        elementContainingTopicFile = textElements.get(0);

      }else{
        logger.error("Could not retrieve element containing topic for epub 2. No text element found in toc point: '" + referenceElement + "'");
        return null;
      }
    } else if(isEPUB3()){
      GDataXMLElement tmpEle=referenceElement;

      if(tmpEle.getName().equals("a") && !tmpEle.hasChildren()){
        return tmpEle;
      } else {
        List<GDataXMLElement> aElements = tmpEle.elementsForName("a");
        if(aElements!=null && !aElements.isEmpty()) {
          tmpEle=aElements.get(0);
        } else {
          logger.error("Could not retrieve element containing topic for epub 2. No text element found in toc point: '" + referenceElement + "'");
          return null;
        }
      }
      elementContainingTopicFile=tmpEle;
    } else {
      logger.warn("Could not retrieve Element containing topic title. Current epub is not epub 2 nor 3.");
    }
    return elementContainingTopicFile;
  }
  
	/**
	 * Chooses the lookup by this epub's version.
	 */
	public String getTextOfTocNavPoint(GDataXMLElement navPoint) {
		return getTextOfTocNavPoint(isEPUB2(), navPoint);

	}
  
  /**
   * Return text in toc nav element (epub3) or toc nav point element (epub2)
   * Endet dynamisch in strValue od. Child ("<![CDATA["), jenachdem:
   * @param navPoint
   * @return
   */
  public static String getTextOfTocNavPoint(boolean isEPUB2, GDataXMLElement navPoint){
	    // NCX: takes the first text child; when its serialised content starts with a CDATA marker
	    // the last content node is read as CDATA, otherwise its string value is used. XHTML:
	    // string value of the a element or of its first a child. An NCX entry with no text child
	    // gives an empty string.
	    GDataXMLElement tmpEle = navPoint;
	    
	    String strValue="";
	    if(isEPUB2){

	      List<GDataXMLElement> children = tmpEle.elementsForName("text");
	      if(children.size()<1){
	        return strValue;
	      }
	      GDataXMLElement textElem=children.get(0);
	      String asContentXMLText = textElem.asContentXMLText();
	      if(asContentXMLText.startsWith("<![CDATA")){
	        strValue=((CDATA)textElem.getContent().get(textElem.getContent().size()-1)).getText();
	      } else{ //<text>...<text>
	        strValue= textElem.stringValue();
	      }
      } else {

        if(tmpEle.getName().equals("a")){
          strValue=tmpEle.stringValue();
        }else{ //Not <a>-Tag, search for a-tag within:
          List<GDataXMLElement> elements = tmpEle.elementsForName("a");
          tmpEle = elements.get(0);
          strValue=tmpEle.stringValue();
        }
    }
    return strValue;
  }

	public String getTitleOfTopicWithId(String id) {
		List<GDataXMLElement> tocNavPoints=getTocNavPointsForTopicId(id);
		String tocPointText = getTextOfTocNavPoint(tocNavPoints.get(0));
		// Text after the id in the first matching entry, trimmed: '1.a Name' with id '1.a' gives
		// 'Name'. No match makes get(0) throw.
		String subString = StringHelper.extractString_after(tocPointText, id);
		return StringHelper.trimAll(subString);
	}


  /**
   * Text of the first toc entry for the file, or null when there is none.
   */
  public String getIdAndTitleForFile(File file){
		List<GDataXMLElement> tocNavPoints = this.getTocNavPointsForFile(file);
		String text=null;
		if(tocNavPoints==null || tocNavPoints.isEmpty()){
			logger.warn("Could not get id and Title for file: '"+file+"'. Unable to find toc navigation points for this file.");
		}else{
			GDataXMLElement firstTocPoint = tocNavPoints.get(0);
			text=getTextOfTocNavPoint(firstTocPoint);
		}
		return text;
	}

  public String getClassification_1ForFile(File file) {
    List<GDataXMLElement> tocNavPoints = this.getTocNavPointsForFile(file);
    String classificationValue=null;
    if(tocNavPoints==null || tocNavPoints.isEmpty()){
      logger.warn("Could not get classification for file: '"+file+"'. Unable to find toc navigation points for this file.");
    }else{
      GDataXMLElement firstTocPoint = tocNavPoints.get(0);
 			// Null when the attribute is absent on the first entry.
 			classificationValue = firstTocPoint.attributeForName_defaultValue("classificationType_1", null);
      }
    return classificationValue;
  }
	
	public String getIdAndTitleForTocNode(GDataXMLElement navPoint){
		String text=getTextOfTocNavPoint(navPoint);
		return text;
	}
	
	/**
	 * Fügt nur den Namen und Wert dem navPoint hinzu
	 * @param file
	 * @param attrib
	 */
	public void addAttributeToTocEntryOfTopicInToc(File file, GDataXMLAttribute attrib) {
		// Copies the attribute's name and value into the ilp namespace on every entry for the
		// file: on the links for XHTML, on navLabel for NCX, where the namespace is also declared
		// on navMap. The toc is written afterwards even when adding failed.
		List<GDataXMLElement> tocNavPointsForFile = this.getTocNavPointsForFile(file);
		Namespace ns=ILPEPubManager.ILP_NAMESPACE;
		try {
			if(this.isEPUB3()) {
				for (GDataXMLElement navPoint : tocNavPointsForFile) {
					navPoint.addAttribute(new GDataXMLAttribute(attrib.getName(), attrib.getValue(),ns));
				}
			} else if (this.isEPUB2()) {
				GDataXMLElement root = getTocRoot();
				GDataXMLElement navMap = root.elementsForName("navMap").get(0);
				navMap.addNamespaceDeclaration(ns);
				for (GDataXMLElement navPoint : tocNavPointsForFile) {
					GDataXMLAttribute attrib2 = new GDataXMLAttribute(attrib.getName(), attrib.getValue(),ns);
					
					GDataXMLElement originalNavPointMetaData = navPoint.elementsForName("navLabel").get(0);
					originalNavPointMetaData.addAttribute(attrib2);
				}
			}
		} catch(Exception e) {
			logger.error("Could not add attribute with name: "+ attrib.getName()+" and value :"+attrib.getValue()+" to toc entry of file: "+file, e);
		} finally {
			//Persist change:
			this.writeToc();
		}
	}
	
	/**
	 * True when a meta element with property starting rendition:layout has content starting
	 * pre-paginated; loads content.opf if needed and returns false on errors.
	 */
	public boolean checkIfFixedLayout(){
		//<meta property="rendition:layout">pre-paginated</meta>
		try {
			if(contentOpfRoot==null) {
				initialiseContentOpf();
			}
			List<GDataXMLElement> metaElements = contentOpfRoot.elementsForName(XML_ELEMENT_NAME_OPF_META);
			for (GDataXMLElement meta : metaElements) {
				String property = meta.attributeForName_defaultValue("property", "");
				if(property.startsWith("rendition:layout")) {
					//Is Fixed layout here
					String value = meta.asContentXMLText();
					if(value.startsWith("pre-paginated")) {
						return true;
					}
				}
			}
		} catch(Exception e) {
			logger.error("Could not check if fixed layout! Returning 'false'.");
		}
		return false;
	}

  /**
   * EPUB 3 topics live in OEBPS, EPUB 2 topics at the folder root.
   */
  public File topicFilesFolderInUnpackedEpub(){
    if(isEPUB3()){
      //Files are located within A subfolder:
      return new File(getUnpackedEpubFolder(), "OEBPS");
    } else { //EPUB 2 -> Files are located on top level
      return getUnpackedEpubFolder();
    }
  }

  public boolean isEPUB2() {
  	// A version of 0 means not read yet, so it is loaded from content.opf first; the range then
  	// makes 2.0 and 2.1 EPUB 2 and 3.0 not.
  	if(getEpubVersion()==0) {
  		//Uninitialised version
  		logger.warn("No epubVersion detected!!");
  		float readEpubVersionOfContentOpf = readEpubVersionOfContentOpf();
		this.setEpubVersion(readEpubVersionOfContentOpf);
  	}
  	return getEpubVersion()>=1.99 && getEpubVersion()<3;
  }

  /**
   * 
   * @return
   */
  public File getBaseDir() {
    // Falls back to content.opf's parent folder when opfBaseDir is unset; null if content.opf
    // cannot be found.
    if (opfBaseDir == null && getContentOpfFile() != null) {
      setBaseDir(getContentOpfFile().getParentFile());
    }
    
    return opfBaseDir;
  }
  
  public void setBaseDir(File opfBaseDir) {
    this.opfBaseDir = opfBaseDir;
  }
  
  public GDataXMLElement getTocRoot() {
    return tocRoot;
  }
  
  public void setTocRoot(GDataXMLElement tocRoot) {
    this.tocRoot = tocRoot;
  }

  @Override
  public boolean isUnpacked() {
    return unpacked;
  }


  @Override
  public void setUnpacked(boolean unpacked) {
    this.unpacked = unpacked;
  }
  
  @Override
  public File getInputFile() {
    return inputFile;
  }

	@Override
	public void setInputFile(File inputFile) {
    this.inputFile = inputFile;
  }


  @Override
  public File getOutputFile() {
    return outputFile;
  }

	@Override
	public void setOutputFile(File outputFile) {
    this.outputFile = outputFile;
  }


  @Override
  public GDataXMLElement getContentOpfRoot() {
    return contentOpfRoot;
  }

	@Override
	public void setContentOpfRoot(GDataXMLElement contentOpfRoot) {
    this.contentOpfRoot = contentOpfRoot;
  }

  public void setFixedLayout(boolean fixedLayout) {
	  this.fixedLayout=fixedLayout;
  }
  public boolean isFixedLayout() {
	  return fixedLayout;
  }

  
  /**
   * Resolves and caches the toc path: the first manifest item accepted by isNcxItem, resolved
   * against opfBaseDir, otherwise the default toc.xhtml or toc.ncx in the topic folder.
   * content.opf is parsed first when needed; a failure there is logged and the default is used.
   */
  public File getTocFile() {
    if(tocFile==null){
    	if (contentOpfRoot == null) {
            try {
      			initialiseContentOpf();
            } catch(Exception e) {
            	logger.warn("Could not initialize content opf as xml. Continuing.");
            }
		}
    	
    	
		if (contentOpfRoot != null) {
    		
    		List<GDataXMLElement> itemElements = contentOpfRoot.elementsForName("item");
    		for (GDataXMLElement item : itemElements) {
    			if (isNcxItem(item)) {
    				String href = item.attributeForName("href").stringValue().trim();
    				// An href pointing outside the unpacked folder resolves to null and falls
    				// through to the default.
    				tocFile = resolveInUnpackedEpubFolder(opfBaseDir, href);
    				break;
    			}
    		}
    	}  
    	
    	if(tocFile==null){
    		String tocFilename = isEPUB3() ? FILE_NAME_EPUB3_TOC : FILE_NAME_EPUB2_TOC;
    		File defaultTocFile = new File(topicFilesFolderInUnpackedEpub(), tocFilename);
    		logger.info("Unable to get toc file from definition in content.opf, return file for default path: '" + defaultTocFile +"'");
    		tocFile=defaultTocFile;
    	}
    }

    return tocFile;
  }
  

  public void setTocFile(File tocFile) {
    this.tocFile = tocFile;
  }

  @Override
  public String toString() {
    return "Manager: input file ='" + inputFile + "'; output file = '" + outputFile +"'";
  }

  /**
   * Spine child of the package root, or null.
   */
  public GDataXMLElement retrieveSpineElemOfContentOpf() {
    return contentOpfRoot.elementForName_defaultElement("spine", null);
  }

   /**
    * Item children of the manifest, or null when there is no manifest.
    */
   public List<GDataXMLElement> retrieveItemsOfManifest() {
    GDataXMLElement manifest = this.getManifest();
    if(manifest!=null) {
      List<GDataXMLElement> items = manifest.elementsForName("item");
      return items;
    }
    return null;
  }
   
   public List<GDataXMLElement> retrieveSpecificItemsOfManifest(String fileSuffix){
	   List<GDataXMLElement> allItems = retrieveItemsOfManifest();
	   
	   // Plain suffix test on href, e.g. '.css' keeps every stylesheet item; a null manifest makes
	   // this throw.
	   List<GDataXMLElement> matchingItems = allItems.stream().filter(gtxle -> (gtxle.attributeForName_defaultValue("href", "").endsWith(fileSuffix))).collect(Collectors.toList());
	   return matchingItems;
   }


  /**
   * Linear search of manifest items by id; null when none matches.
   */
  public GDataXMLElement retrieveItemElemById(String id) {
     List<GDataXMLElement> manifestItemElements = retrieveItemsOfManifest();
      for (GDataXMLElement element : manifestItemElements) {
        if(element.attributeForName_defaultValue("id", "").equals(id)){
          return element;
        }
      }
    return null;
  }

  /**
   * Maps each manifest item to its existing file next to content.opf, skipping empty hrefs,
   * out-of-folder hrefs and missing files. The map is a HashMap, so its order follows no document
   * order.
   */
  public Map<GDataXMLElement, File> retrieveItemElemAndItsFile(){
    List<GDataXMLElement> manifestItemElements = retrieveItemsOfManifest();

    // Reads the cached field, so getContentOpfFile must have run before.
    File contentOpfParent = this.contentOpfFile.getParentFile();

    Map<GDataXMLElement, File> matchingFileMap=new HashMap<>();
    for (GDataXMLElement item : manifestItemElements) {
      String hrefAttr = item.attributeForName_defaultValue("href", "");
      if(hrefAttr.isEmpty()){
      	logger.warn("Href of item in manifest is empty");
      } else{
        File file = resolveInUnpackedEpubFolder(contentOpfParent, hrefAttr);
        boolean fileExists=file!=null && file.exists();
        if(fileExists) {
          matchingFileMap.put(item, file);
        }
      }
    }
    return matchingFileMap;
  }





  /**
   * Writes index.html at the unpacked root with a zero-delay meta refresh to the first toc entry
   * in the topic folder, e.g. content '0; url=OEBPS/ch1.xhtml' on EPUB 3. Returns the file even
   * when writing failed, and null when building failed, for example with an empty toc.
   */
  public File createIndexHtmlFile() {
		//XML:
		//<html xmlns="http://www.w3.org/1999/xhtml">
		//  <head>
		//    <meta http-equiv="refresh" content="0; url=path/to/file">
		//  </head>
		//  <body>
		//  </body>
		//</html>
		
		
		
		File indexHtmlFile=null;
		try {
			Namespace nsXHTML = Namespace.getNamespace(ILPEPubManager.NAMESPACE_XHTML);

			//<html>
			GDataXMLElement htmlElem=new GDataXMLElement(ILPEPubManager.XML_ELEMENT_NAME_TOC_HTML);
			htmlElem.setNamespace(nsXHTML);
			//  <head>
			GDataXMLElement headElem= new GDataXMLElement(ILPEPubManager.XML_ELEMENT_NAME_TOC_HEAD);
			headElem.setNamespace(nsXHTML);
			htmlElem.addChild(headElem);
			//    <meta http-equiv="refresh" content="0; url=path/to/file">
			GDataXMLElement metaElem = new GDataXMLElement("meta");
			metaElem.setNamespace(nsXHTML);
			metaElem.addAttribute(new GDataXMLAttribute("http-equiv", "refresh"));
			
			File firstTopicInToc = getFirstTopicFileInToc();
			String filenameFirstTopic=firstTopicInToc.getName();
			File xhtmlFolder = topicFilesFolderInUnpackedEpub();
			String childFolderName = xhtmlFolder.getName();
			// Only the folder's name is used, so the link assumes the topic folder sits directly
			// under the unpacked root.
			String urlHref="0; url=" + new File(childFolderName, filenameFirstTopic);
			
			metaElem.addAttribute(new GDataXMLAttribute("content", urlHref));
			
			headElem.addChild(metaElem);
			//  </head>
			//  <body>
			GDataXMLElement bodyElem=new GDataXMLElement(ILPEPubManager.XML_ELEMENT_NAME_TOC_BODY);
			bodyElem.setNamespace(nsXHTML);
			htmlElem.addChild(bodyElem);
			//  </body>

			GDataXMLDocument doc=GDataXMLDocument.initWithRootElement(htmlElem);

			indexHtmlFile = new File(getUnpackedEpubFolder(), "index.html");
			doc.outputTo(indexHtmlFile, true, true);
			//</html>
		} catch (Exception e) {
			logger.error("Could not create index.html file (with redirect to first topic)! Maybe there are no topic files available. Check epub and topic files in it, work folder: "+getUnpackedEpubFolder(), e);
		}
		
		return indexHtmlFile;
  }

	/**
	 * Checks if a link is already existing as href or src attribute in a child of the given element
	 * @param headElem
	 * @param filenameLink
	 * @return
	 */
	public static boolean checkLinkAlreadyExistInHeader(GDataXMLElement headElem, String filenameLink) {
		// Compares href and src of direct children only, as exact strings; a null link never
		// matches.
		List<GDataXMLElement> allChildren = headElem.children();
		
		if(allChildren.isEmpty()) {
			return false;
		}
		
		for (GDataXMLElement child : allChildren) {
			String attributeHrefValue = child.attributeForName_defaultValue("href", null);
			String attributeSrcValue = child.attributeForName_defaultValue("src", null);
			
			if(attributeHrefValue!=null && filenameLink!=null && attributeHrefValue.equals(filenameLink)) {
				return true;
			} else if (attributeSrcValue!=null && filenameLink!=null && attributeSrcValue.equals(filenameLink)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Adds ilp:anchorDestinations to the toc entries of every topic file, logging and skipping
	 * files that fail, and writes the toc once at the end.
	 */
	public void addAnchorDestinationsToTocForAllTopics() {
        //Loop through existing generated XHTML-files in epub:
        List<File> allTopicFiles = getAllTopicFilesFromToc();
        
        for (File xhtmlFile : allTopicFiles) {
        	try {
				addAnchorDestinationsToTocForTopicFile(xhtmlFile);
			} catch (Exception e) {
				logger.error("Could not add anchor destinations to toc entry for file: "+xhtmlFile, e);
			}
		}
      //Persist toc changes:
        writeToc();		
	}
	
	
	/**
	 * Finds topic files from the page list, or from content.opf when the page list gives none, and
	 * throws when both are empty. Files without a toc entry go to addMissingTopicHtmlToToc, and
	 * the toc is written when any were found.
	 */
	public void addAllMissingTopicHtmlsToToc() throws Exception {
		//Seiten-liste enthält alle Topic-seiten
		List<File> portraidedKapitelAusInhaltsverzeichnis = new ArrayList<>();


		portraidedKapitelAusInhaltsverzeichnis = getAllTopicFilesFromPageList();
		//Fallback: wenn kein PageList-Inhaltsverzeichnis-Abschnitt vorhanden ist, nutzt man die ContentOpf-Datei:
		if(portraidedKapitelAusInhaltsverzeichnis.isEmpty()) {
			logger.error("No topic files found in page-list in toc. Searching in content.opf for topic files...");
			portraidedKapitelAusInhaltsverzeichnis = getAllTopicFilesFromContentOpf();

			if(portraidedKapitelAusInhaltsverzeichnis.isEmpty()) {
				throw new Exception("No topic files found in page-list in toc nor in content.opf!");
			}
		}

		List<File> missingFiles = new ArrayList<>();
		for (File topicFileFromContentOpf : portraidedKapitelAusInhaltsverzeichnis) {
			List<GDataXMLElement> tocNavPointsForFile = getTocNavPointsForFile(topicFileFromContentOpf);
			if(tocNavPointsForFile.isEmpty()){
				missingFiles.add(topicFileFromContentOpf);
			}
		}

		if(!missingFiles.isEmpty()){
			logger.info("There are some topic htmls missing in toc. Adding toc entries for missing topics...");
			for (File missingTopic : missingFiles) {
				try{
					addMissingTopicHtmlToToc(missingTopic);
				} catch(Exception e){
					logger.error("Could not add missing topic html to toc: "+missingTopic, e);
				}
			}
			//Changes to toc must be persisted now:
			writeToc();
		} else{
			logger.info("All topic files are already correctly referenced in toc, no missing topics. Continue.");
		}

	}
	
	
	/**
	 * Not implemented yet, only logs the missing topic file.
	 * @param missingTopic
	 */
	private void addMissingTopicHtmlToToc(File missingTopic) {
		logger.error("TODO add toc entry for missing file (not implemented yet): "+missingTopic.getName());
	}

	/**
	 * Parses the topic file, collects its anchor ids and stores them on its toc entries; a parse
	 * error is logged and the file skipped.
	 */
	private void addAnchorDestinationsToTocForTopicFile(File xhtmlTopicFileInEpub) {

        //Find anchor destinations in html:
        GDataXMLDocument topicXHTMLDoc ;
        try {
			topicXHTMLDoc = new GDataXMLDocument(xhtmlTopicFileInEpub, LocalEntityResolver.getInstance());
		} catch (GDataXMLException e) {
			logger.error("Could not parse topicFile and add anchor destinations to toc for topicFile: "+xhtmlTopicFileInEpub, e);
			return;
		}
        GDataXMLElement topicXHTMLRootElement = topicXHTMLDoc.getRootElement();

        try {
			List<String> anchorDestinations = getAnchorDestinationsInHtml(topicXHTMLRootElement);
			if(!anchorDestinations.isEmpty()) {
				//Set attribute: multiple entries, separated with ';'
				logger.debug("Found anchorDestinations (IDs): "+anchorDestinations.toString());
				setAnchorDestinationsInTocEntryForFile(anchorDestinations, xhtmlTopicFileInEpub);
			}
		} catch (Exception e) {
			logger.error("Could not add anchor destinations to toc entry for file: "+xhtmlTopicFileInEpub, e);
		}
	}

	/**
	 * Joins the ids with ';', e.g. [h1, sec2] gives 'h1;sec2', and sets that value on every toc
	 * entry of the file.
	 */
	private void setAnchorDestinationsInTocEntryForFile(
			List<String> anchorDestinations, File xhtmlTopicFileInEpub) {
        //Find all toc entries for file:
        List<GDataXMLElement> tocNavPointsForFile = getTocNavPointsForFile(xhtmlTopicFileInEpub);
        //Set anchorDestinations to each entry:
        for (GDataXMLElement tocNavPoint : tocNavPointsForFile) {
        	GDataXMLAttribute attr = GDataXMLAttribute.createAttributeFromString("anchorDestinations", ILP_NAMESPACE);
        	attr.setValue(StringUtils.join(anchorDestinations, ";"));
        	tocNavPoint.addAttribute(attr);
        	logger.debug("adapted toc entry: "+tocNavPoint.asXMLText());
        }
	}

	private List<String> getAnchorDestinationsInHtml(GDataXMLElement htmlRoot){
        //Find all h...-elements and a-elements which contain an id attribute:
        List<GDataXMLElement> hrefElementsWithId  = htmlRoot.nodesForXPath(ANCHOR_DESTINATIONS_XPATH);
        // Collects the id of every element matched by ANCHOR_DESTINATIONS_XPATH, in document
        // order.
        List<String>  anchorDestinations              = new ArrayList<>();
        String        id                              = null;
        //Loop through the found elements, especially through the id-attribute:
        for (GDataXMLElement element : hrefElementsWithId) {
        	id = element.attributeForName_defaultValue("id", null);
        	if ( id != null) {
        		//Add non-null ids to anchorDestinations:
        		anchorDestinations.add(id);
        		logger.debug("anchorDestination element: "+element.asXMLText(false));
        	}
        }
        return anchorDestinations;

	
	}
	
	/**
	 * Reads the toc from disk rather than tocRoot and, for each spine item whose href is absent
	 * from the nav, adds an entry derived from topic numbering: for MOD-13.xhtml it looks for the
	 * last link to a number-12 file and adds a sub entry there. Number 1 with no predecessor
	 * becomes a new first li labelled title; items without a trailing number or without a
	 * predecessor are skipped. The result replaces tocRoot through writeTocWithNewRoot; errors are
	 * logged.
	 */
	public void addSubTopicsToTocXhtml(String title){
		logger.info("Adding sub topics to toc, with the format '{previous title} - {number}' ...");
		try {
			
			GDataXMLDocument doc = new GDataXMLDocument(getTocFile(), LocalEntityResolver.getInstance());
			//<li>
			//    <a href="MOD-999.xhtml#N125013">037020_News</a>
			//</li>
			GDataXMLElement rootNode = doc.getRootElement();
			GDataXMLElement olElem = rootNode.elementForName_defaultElement("nav", null);
			//0. Get spine element:
			GDataXMLElement spineElement = retrieveSpineElemOfContentOpf();
			List<GDataXMLElement> itemRefElements = spineElement.children();
			if(itemRefElements.isEmpty()) {
				logger.error("Cannot add sub topics to toc, no spine entries in content.opf found!");
				return;
			}

			//1. For each spine/itemRef element: take href attr value:
			for (GDataXMLElement spineItemRef : itemRefElements) {
				String attr = spineItemRef.attributeForName_defaultValue("idref", "");
				GDataXMLElement retrieveItemElemById = retrieveItemElemById(attr);
				// An idref with no manifest item throws here, ending the whole pass without
				// writing.
				String href = retrieveItemElemById.attributeForName_defaultValue("href", "");
				
				//2. if topic is not already in toc:
				boolean topicAvailableInToc = isTopicAvailableInToc(href, olElem);
				if(!topicAvailableInToc) {
					
					//a. Search for previous topic (by topic number):
					String topicNumber = extractTopicNumberFromHref(href);
					if(StringHelper.isBlank(topicNumber)) {
						continue;
					}
					
					int previousTopicNumberInt = Integer.valueOf(topicNumber)-1;
					String previousTopicNumber = ""+previousTopicNumberInt;
					GDataXMLElement previousTopicATag = retrieveLastATagElemFromTocRecursivly(previousTopicNumber, olElem, null);
					if(previousTopicATag==null) {
						// Only topic number 1 has predecessor 0, so only it can create a first
						// entry.
						if(previousTopicNumberInt==0) { //Wenn erstes kapitel und kein vorheriger Tag,
							GDataXMLElement createTocFirstEntry = createTocFirstEntry(href, title);
							createTocFirstEntry.setNamespaceToAllElementsRecursively(olElem.getNamespace());
							GDataXMLElement liElement = olElem.elementForName_defaultElement("li", null);
							// Goes in front of the first li found under the nav element.
							liElement.insertBefore(createTocFirstEntry);
						}
						//	b. If no previous element has been found, skip this subtopic
						else {
							continue;
						}
					} else {
						//c. If previous element has been found, create sub entry within this element.
						//	<a href="{href}">{toc.xhtml previous element innertext}</a>
						createTocSubEntry(previousTopicATag, href);
					}
				}
			}
			writeTocWithNewRoot(doc.getRootElement());
		} catch (Exception e) {
			logger.error("Could not add sub topics! ", e);
		}
	}



	/**
	 * Searches all descendants for an href containing the file name as a substring, so 'a.xhtml'
	 * is also found in 'a.xhtml#s2'.
	 */
	public boolean isTopicAvailableInToc(String topicFileName, GDataXMLElement aTag) {
		List<GDataXMLElement> children = aTag.children();
		boolean foundTopic=false;
		for (int i = 0; i < children.size(); i++) {
			GDataXMLElement child = children.get(i);
			String hrefAttr = child.attributeForName_defaultValue("href", "");
			if(StringHelper.isNotBlank(hrefAttr)){
				if(hrefAttr.contains(topicFileName)) {
					foundTopic=true;
				}
			}
			foundTopic |= isTopicAvailableInToc(topicFileName, child);
		}

		return foundTopic;
	}

	/**
	 * Depth-first walk that keeps overwriting foundTag, so the last match in document order wins.
	 */
	public GDataXMLElement retrieveLastATagElemFromTocRecursivly(String previousTopicNumber, GDataXMLElement htmlElement, GDataXMLElement foundTag) { //Recursively
		List<GDataXMLElement> children = htmlElement.children();

		if(!children.isEmpty()){

			for (int i = 0; i < children.size(); i++) {
				GDataXMLElement child = children.get(i);

				String hrefAttrValue = child.attributeForName_defaultValue("href", "");
				String topicNumber = extractTopicNumberFromHref(hrefAttrValue);
				// Hrefs without a usable number give '' and match only an empty
				// previousTopicNumber.
				if(topicNumber.equals(previousTopicNumber)) {
					foundTag = child;
				}

				foundTag = retrieveLastATagElemFromTocRecursivly(previousTopicNumber, child, foundTag);
			}
		}

		return foundTag;
	}

	/**
	 * Returns the trailing digits of the part before the dot when the href has exactly one dot,
	 * e.g. 'MOD-13.xhtml' gives '13'; 'a.b.xhtml' or a name without trailing digits gives ''. The
	 * parse sends digit strings beyond int range to the catch, which also gives ''.
	 */
	public String extractTopicNumberFromHref(String href) {
		try{
			String[] split = href.split("\\.");
			String individualFilename = split[0];
			String firstTopicNumberSerie = StringHelper.extractPostfixNumber(individualFilename);
			if(split.length == 2 && StringHelper.isNumericString(firstTopicNumberSerie)){//Just means .xhtml at first
				//Valid topic file name with first serial number
				int x=Integer.valueOf(firstTopicNumberSerie);
				return firstTopicNumberSerie;
			}
		} catch(NumberFormatException nfe) {
			logger.error("Could not extract number of topic from href: "+href);
		}
		return "";
	}

	/**
	 * The li and a are built without a namespace; the caller copies the nav's namespace onto them.
	 */
	public GDataXMLElement createTocFirstEntry(String href, String topicTitle) {
		GDataXMLElement li = new GDataXMLElement("li");
		GDataXMLElement a = new GDataXMLElement("a");
		a.addAttribute(new GDataXMLAttribute("href", href));
		a.setStringValue(topicTitle);
		
		li.addChild(a);
		return li;
	}

	/**
	 * Adds an entry for href after previousTopicATag. When its text ends in ' - n', a new li
	 * numbered n + 1 goes right after the li holding it: 'Intro - 2' gives 'Intro - 3'. Otherwise
	 * 'text - 1' is put first in the ol next to the a, and that ol is created under the a's li
	 * when the a's first sibling is not an ol.
	 */
	public void createTocSubEntry(GDataXMLElement previousTopicATag, String href) {
		Namespace namespace = previousTopicATag.getNamespace();
		
		GDataXMLElement li = new GDataXMLElement("li");
		li.setNamespace(namespace);
		GDataXMLElement a = new GDataXMLElement("a");
		a.setNamespace(namespace);
		a.addAttribute(new GDataXMLAttribute("href", href));

		String previousTopicText = previousTopicATag.stringValue();
		
		// find() with a greedy (.+) takes the last ' - digits' occurrence: 'A - 1 - 2' splits into
		// 'A - 1' and 2.
		Pattern pattern = Pattern.compile("(.+) - (\\d+)");
		Matcher matcher = pattern.matcher(previousTopicText);
		
		//If text matches pattern, add as sibling with incremented number:
		if(matcher.find()) {
			String previousTopic = matcher.group(1);
			String previousTopicNumber=matcher.group(2);
			int previousTopicNumberInt=Integer.valueOf(previousTopicNumber);
			int newTopicNumber = previousTopicNumberInt+1;
			
			a.setStringValue(String.format("%s - %d", previousTopic, newTopicNumber));
			
			previousTopicATag.parent().insertAfter(li);
			li.addChild(a);
		} 
		//If not matching, insert new element as first sub topic:
		else {
			GDataXMLElement siblingOl = previousTopicATag.firstSibling();
			if(siblingOl==null || !siblingOl.getName().equals("ol")){
				//If sub hierarchy does not yet exist, add new hierarchy
				siblingOl=new GDataXMLElement("ol");
				siblingOl.setNamespace(namespace);
				previousTopicATag.parent().addChild(siblingOl);
			}

			a.setStringValue(previousTopicText + " - 1");
			li.addChild(a);
			siblingOl.addContent(0, li);
		}
	}
	
  /**
   * Where a positioned insert goes relative to the reference topic, in the manifest, the spine and
   * the toc.
   */
  public enum PositionInsertTopic {
    POSITION_BEFORE_TOPIC,
    POSITION_AFTER_TOPIC
  }
  
}
