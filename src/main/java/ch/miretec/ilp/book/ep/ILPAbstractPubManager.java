/*
 * Shared base for classes that build EPUB packages in an unpacked work folder. It holds the input
 * and output files, the work folder, the parsed content.opf root and the EPUB version, and it
 * writes META-INF/container.xml pointing at content.opf. The path written there depends on
 * isEPUB3, which reads the version from the content.opf root when none was set. Callers should
 * therefore set the root or the version before creating the container file. Subclasses implement
 * createContentOpfFile from a Properties object.
 */
package ch.miretec.ilp.book.ep;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.GDataXMLAttribute;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.jdom2.Namespace;

public abstract class ILPAbstractPubManager {
	// -------------------------------------------------
	// CONSTANTS
    // -------------------------------------------------
    
    // --- EPUB ---
    public static final String XML_ATTRIBUTE_NAME_HREF = "href";
    public static final String XML_ATTRIBUTE_NAME_OPF_FULL_PATH = "full-path";
    public static final String XML_ATTRIBUTE_NAME_OPF_MEDIA_TYPE = "media-type";
    public static final String XML_ATTRIBUTE_NAME_OPF_ID = "id";
    
    /**
     * Used as the namespace of every element written into container.xml.
     */
    public static String NAMESPACE_EPUB_OPENDOCUMENT = "urn:oasis:names:tc:opendocument:xmlns:container";
    public static final String XML_ELEMENT_NAME_CONTAINER_XML_CONTAINER = "container";
    public static final String XML_ELEMENT_NAME_CONTAINER_XML_ROOTFILES = "rootfiles";
    public static final String XML_ELEMENT_NAME_CONTAINER_XML_ROOTFILE = "rootfile";
    
    public static final String XML_ELEMENT_NAME_CONTENT_OPF_PACKAGE = "package";
    public static final String XML_ELEMENT_NAME_CONTENT_OPF_METADATA = "metadata";
    public static final String XML_ELEMENT_NAME_CONTENT_OPF_META = "meta";
    public static final String XML_ELEMENT_NAME_CONTENT_OPF_MANIFEST = "manifest";
    public static final String XML_ELEMENT_NAME_CONTENT_OPF_ITEM = "item";
    public static final String XML_ELEMENT_NAME_CONTENT_OPF_SPINE = "spine";
    public static final String XML_ELEMENT_NAME_CONTENT_OPF_ITEMREF = "itemref";
    
    public static final String FILE_NAME_CONTAINER_XML = "container.xml";
    
    public static final String DIR_NAME_EPUB_3_META_INF = "META-INF";
    public static final String DIR_NAME_EPUB_3_OEBPS = "OEBPS";
    
    public static final String FILE_NAME_CONTENT_OPF = "content.opf";
    public static final String ELEMENT_NAME_CONTENT_OPF_DC_METADATA_TITLE = "title";
    public static final String ELEMENT_NAME_CONTENT_OPF_DC_METADATA_CREATOR = "creator";
    public static final String ELEMENT_NAME_CONTENT_OPF_DC_METADATA_CONTRIBUTOR = "contributor";
    public static final String ELEMENT_NAME_CONTENT_OPF_DC_METADATA_PUBLISHER = "publisher";
    public static final String ELEMENT_NAME_CONTENT_OPF_DC_METADATA_IS_VERSION_OF = "isVersionOf";
    public static final String ELEMENT_NAME_CONTENT_OPF_DC_METADATA_LANGUAGE = "language";
    /**
     * Written as the media-type of the single rootfile entry in container.xml.
     */
    public static final String XML_ATTRIBUTE_VALUE_OPF_MEDIA_TYPE = "application/oebps-package+xml";
    public static final String ELEMENT_NAME_CONTENT_OPF_DC_METADATA_IDENTIFIER = "identifier";
    public static final String ELEMENT_NAME_CONTENT_OPF_DC_METADATA_DATE = "date";
    public static final String ELEMENT_NAME_CONTENT_OPF_DC_METADATA_MODIFIED = "modified";
    public static final String ELEMENT_NAME_CONTENT_OPF_DC_METADATA_EXERCISE_VERSION = "exerciseVersion";
    protected static final String ATTRIBUTE_NAME_CONTENT_OPF_METADATA_ROLE = "role";
    protected static final String ATTRIBUTE_VALUE_CONTENT_OPF_CONTRIBUTOR_ROLE = "bkp";
    
    /**
     * These are lookup keys for metadata values and differ from the XML element names above; for
     * example, the title key is "courseTitle" while the element is "title".
     */
    public static final String PROPERTY_KEY_CONTENT_OPF_METADATA_TITLE = "courseTitle";
    public static final String PROPERTY_KEY_CONTENT_OPF_METADATA_CREATOR = "creator";
    public static final String PROPERTY_KEY_CONTENT_OPF_METADATA_CONTRIBUTOR = "contributor";
    public static final String PROPERTY_KEY_CONTENT_OPF_METADATA_PUBLISHER = "publisher";
    public static final String PROPERTY_KEY_CONTENT_OPF_METADATA_VERSION = "version";
    
    public static final String PROPERTY_KEY_CONTENT_OPF_METADATA_LANGUAGE = "langCode";
    public static final String PROPERTY_KEY_CONTENT_OPF_METADATA_IDENTIFIER = "identifier";
    public static final String PROPERTY_KEY_CONTENT_OPF_METADATA_DATE = "date";
    public static final String PROPERTY_KEY_CONTENT_OPF_METADATA_MODIFIED = "modified";
    public static final String PROPERTY_KEY_CONTENT_OPF_METADATA_EXERICISE_VERSION = "exerciseVersion";
    public static final String DATE_FORMATE_CONTENT_OPF_METADATA_DATE = "yyyy-MM-dd 'T' hh:mm:ss z";

    
    public static ILogger logger = ILPLogManager.getLogger(ILPAbstractPubManager.class);
    
    
    // -------------------------------------------------
	// ATTRIBUTES
    // -------------------------------------------------
    protected File inputFile;
    protected File outputFile;
    /**
     * Stays false when the constructor receives a null flag.
     */
    protected boolean unpacked;
    /**
     * Parsed root of content.opf. getManifest and the lazy version read in isEPUB3 depend on it,
     * and only setContentOpfRoot assigns it.
     */
    protected GDataXMLElement contentOpfRoot;
    public File unpackedEpubWorkFolder;
    /**
     * 0 means the version is not yet known; isEPUB3 then tries to fill it from the content.opf
     * root.
     */
    private float epubVersion;
    
    // -------------------------------------------------
	// INITIALIZERS
    // -------------------------------------------------
    public ILPAbstractPubManager()
    {
    	
    }
    
    public ILPAbstractPubManager(File aFileLocationPath, File aFileLocationPathWithoutExtension, File aFileLocationPathWithoutExtension_epub3, Boolean aUnpacked) throws Exception
    {
        // The second argument becomes the output file, and the third becomes the work folder that
        // META-INF is created in.
        this.setInputFile(aFileLocationPath);
        this.setOutputFile(aFileLocationPathWithoutExtension);
        this.setUnpackedEpubFolder(aFileLocationPathWithoutExtension_epub3);
        // A null flag leaves unpacked at its default false.
        if(aUnpacked != null){
            this.setUnpacked(aUnpacked);
        }
        
    }
    
    // -------------------------------------------------
	// GETTERS / SETTERS
    // -------------------------------------------------
    public File getUnpackedEpubFolder(){
        return this.unpackedEpubWorkFolder;
    }
    
    public void setUnpackedEpubFolder(File aUnpackedEpubFolder){
        this.unpackedEpubWorkFolder = aUnpackedEpubFolder;
    }
    
    public boolean isUnpacked() {
        return this.unpacked;
    }
    
    public void setUnpacked(boolean aUnpacked) {
        this.unpacked = aUnpacked;
    }
    
    public File getInputFile() {
        return this.inputFile;
    }
    
    public void setInputFile(File aFileLocation)
    {
        this.inputFile = aFileLocation;
    }
    
    public File getOutputFile() {
        return this.outputFile;
    }
    
    public void setOutputFile(File aFileLocationPathWithoutExtension)
    {
        this.outputFile = aFileLocationPathWithoutExtension;
    }
    
    public void createDir(File aDirPath){
        try {
            // forceMkdir also creates missing parent folders. A failure, such as a plain file
            // already at that path, is only logged as a warning.
            FileUtils.forceMkdir(aDirPath);
        } catch (IOException e) {
        	this.logger.warn("Could not make dir: " + aDirPath, e);
        }
    }
    
    
    
    @Override
    public String toString(){
        return "Manager: input file ='" + this.inputFile + "'; output file = '" + this.outputFile + "'";
    }
    
    
    public GDataXMLElement getContentOpfRoot() {
		return contentOpfRoot;
	}

    public GDataXMLElement getManifest() {
    	// Throws NullPointerException when no content.opf root has been set, and passes null as
    	// the default element for the manifest lookup.
    	return this.getContentOpfRoot()
                .elementForName_defaultElement(XML_ELEMENT_NAME_CONTENT_OPF_MANIFEST, null);
	}
    
	public void setContentOpfRoot(GDataXMLElement contentOpfRoot) {
		this.contentOpfRoot = contentOpfRoot;
	}
	// -------------------------------------------------
	// MAIN METHODS
    // -------------------------------------------------
    
    /**
     * Creates the 'META-INF' dir and the file 'META-INF/container.xml' in it.
     * @return true if successful, false if not.
     */
    public boolean createAndAddMetaInfDirAndContentXML(){
        File metaInfDir;
        try {
            // With no work folder set, this is a relative META-INF path resolved against the
            // process working directory.
            metaInfDir = this.getMetaInfDir();
            FileUtils.forceMkdir(metaInfDir);
        } catch (Exception aEx) {
            this.logger.error("Could not create metaInfDir.", aEx);
			return false;
        }

        // The directory must exist first because the container file is written into it.
        boolean createContainerSuccess = this.createContainerXMLFileInDir(metaInfDir);
        if (!createContainerSuccess) {
			return false;
		}

		return true;
    }
    
    protected abstract boolean createContentOpfFile(Properties properties);
    
    private   boolean createContainerXMLFileInDir(File aMetaInfDir)
    {
    	try {
	        // Builds container (version 1.0), then rootfiles, then a single rootfile whose
	        // full-path and media-type attributes locate content.opf.
	        GDataXMLElement containerXmlRootElement = new GDataXMLElement(ILPAbstractPubManager.XML_ELEMENT_NAME_CONTAINER_XML_CONTAINER);
	        
	        // Add Attributes
	        GDataXMLAttribute rootVersionAttribute = new GDataXMLAttribute("version", "1.0");
	        containerXmlRootElement.addAttribute(rootVersionAttribute);
	        
	        // Add Namespaces
	        Namespace containerXmlNs = Namespace.getNamespace(ILPAbstractPubManager.NAMESPACE_EPUB_OPENDOCUMENT);
	        containerXmlRootElement.setNamespace(containerXmlNs);
	        
	        // --- <rootfiles> ---
	        GDataXMLElement rootfilesElement = new GDataXMLElement(ILPAbstractPubManager.XML_ELEMENT_NAME_CONTAINER_XML_ROOTFILES);
	        // Each child element is given the same namespace explicitly, so all three elements
	        // share the container namespace.
	        rootfilesElement.setNamespace(containerXmlNs);
	        containerXmlRootElement.addChild(rootfilesElement);
	        
	        // -- <rootfile> ---
	        GDataXMLElement rootfileElement = new GDataXMLElement(ILPAbstractPubManager.XML_ELEMENT_NAME_CONTAINER_XML_ROOTFILE);
	        rootfileElement.setNamespace(containerXmlNs);
	        rootfilesElement.addChild(rootfileElement);
	        
	        // Add attributes
	        String fullPath = ILPAbstractPubManager.FILE_NAME_CONTENT_OPF;
	
	        // EPUB 3 packages get content.opf under OEBPS, all others at the package root. This
	        // check may trigger the lazy version read.
	        if(this.isEPUB3()){
	            File tmpFile = new File(ILPAbstractPubManager.DIR_NAME_EPUB_3_OEBPS, ILPAbstractPubManager.FILE_NAME_CONTENT_OPF);
	            fullPath = tmpFile.getPath();
	            
	        }
	        // File.getPath uses the platform separator, so on Windows this turns OEBPS\content.opf
	        // into OEBPS/content.opf, the form used inside container.xml.
	        fullPath = fullPath.replace("\\", "/");
	        
	        GDataXMLAttribute fullPathAttr = new GDataXMLAttribute(ILPAbstractPubManager.XML_ATTRIBUTE_NAME_OPF_FULL_PATH, fullPath);
	        rootfileElement.addAttribute(fullPathAttr);
	        GDataXMLAttribute mediaTypeAttr = new GDataXMLAttribute(ILPAbstractPubManager.XML_ATTRIBUTE_NAME_OPF_MEDIA_TYPE, ILPAbstractPubManager.XML_ATTRIBUTE_VALUE_OPF_MEDIA_TYPE);
	        rootfileElement.addAttribute(mediaTypeAttr);
	        
	        // Add end
	        GDataXMLDocument xmlDoc = GDataXMLDocument.initWithRootElement(containerXmlRootElement);
	        File containerXmlFile = new File(aMetaInfDir, ILPAbstractPubManager.FILE_NAME_CONTAINER_XML);
	        // Returns the writer's own success flag; an exception while building or writing gives
	        // false instead.
	        return xmlDoc.outputTo(containerXmlFile, true);
    	}
    	catch (Exception e) {
    		this.logger.error("Could not create container xml file in dir '" + aMetaInfDir + "'", e);
			return false;
		}
    }
    
    public File getMetaInfDir(){
        // Depends on the work folder set through the constructor or setUnpackedEpubFolder.
        File metaInfDir = new File(this.getUnpackedEpubFolder(), ILPAbstractPubManager.DIR_NAME_EPUB_3_META_INF);
        return metaInfDir;
    }
    
    public File getContainerXml(){
        File metaInfDir = this.getMetaInfDir();
        // Builds the path only; the file is neither checked nor created.
        File containerXmlFile = new File(metaInfDir, ILPAbstractPubManager.FILE_NAME_CONTAINER_XML);
        return containerXmlFile;
    }
    
    public boolean isEPUB3() {
    	// Only an exact 0 triggers the lookup, so an explicitly set version is never overwritten.
    	// When no root is set, the version stays 0 and every call repeats the lookup and the
    	// warning.
    	if (this.epubVersion == 0.0f) {
    		this.logger.warn("No epubVersion detected!!");
    		this.setEpubVersion(this.readEpubVersionOfContentOpf());
    	}
    	// Example: version 3.0 gives true and 2.0 gives false. An unknown version of 0 also gives
    	// false, so the root-level content.opf path is chosen.
    	return this.epubVersion >= 2.990f;
		
	}

    /**
	 * If content.opf file is parsed then it reads out the version attribute of
	 * the package tag. <br/>
	 * <b>Note:</b><br/>
	 * Note that it does <b>not</b> return the actual field <i>epubVersion</i>!
	 * 
	 * @return The epub version as float.
	 */
    public float readEpubVersionOfContentOpf(){
		GDataXMLElement contentOpfRootElem = this.contentOpfRoot;
		
		if(contentOpfRootElem == null){
			this.logger.warn("contenOpfRootElem not found!!");
			return 0.0f;
		}
		// Reads the version attribute of the root package element, falling back to 0 when no value
		// is obtained.
		float epubVersion = contentOpfRootElem.attributeFloatForName_defaultValue("version", 0.0f);
		

		if (epubVersion == 0f){
			this.logger.warn("No epubVersion detected!!");
		}
		
		return epubVersion;
    }
    
    /**
	 * The epub version. The default value is <code>0.0f</code>. If it is not
	 * set by <code>setEpubVersion()</code> until the first call of
	 * <code>isEPUB3()</code> then it will be set by
	 * <code>readEpubVersionOfContentOpf()</code> of the file content.opf. If no
	 * valid value is returned it will remain on <code>0.0f</code>.
	 * 
	 * @return the epubVersion
	 */
	public float getEpubVersion() {
    	return this.epubVersion;
	}
	
	/**
	 * Sets the epubVersion by the given value and doesn't perform any further
	 * check of consistency. 
	 * 
	 * @param epubVersion the epubVersion to set
	 */
	public void setEpubVersion(float epubVersion) {
		this.epubVersion = epubVersion;
	}
}
