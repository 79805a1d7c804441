/*
 * Assembles an xPub package from an unpacked work folder by copying files and directories into the
 * inherited inputFile folder. It builds or loads a content.opf XML tree, kept in contentOpfRoot
 * with its path in contentOpfFile, and writes it back to disk. The manifest is filled with one
 * item per relevant file under inputFile. The whole unpacked work folder is then zipped into
 * outputFile. contentOpfRoot and contentOpfFile must first be set, by the file-based constructor
 * finding content.opf or by createContentOpfFile, before the manifest methods and writeContentOpf
 * can run.
 */
package ch.miretec.ilp.book.ep;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.gdata.GDataXMLAttribute;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.GDataXMLException;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.base.he.Zip;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Class provides functionality to copy the necessary assets from the media repository into the xpub file. This way xpub file can be standalone.
 *
 */
public class ILPXPubManager extends ILPAbstractPubManager {

	public static final String CONTAINER_XML_PATH = "META-INF/container.xml";
	
	private File imageDirFileName;
	private File xpubAssetFolder;
	private File xpubFolderName;
	private File contentOpfFile;
	private List<File> xmlFiles;
	private DESEncrypter desEncrypter;

	/**
	 * Loads content.opf from the work folder only if it already exists; otherwise contentOpfFile
	 * and contentOpfRoot stay unset until createContentOpfFile is called.
	 */
	public ILPXPubManager(File articleFolder, File unpackedEpubWorkFolder, File xpubFile,	boolean forceOverwrite) throws Exception {
		super(articleFolder, unpackedEpubWorkFolder,	xpubFile, forceOverwrite);
		File contentOPF = new File(this.unpackedEpubWorkFolder, "content.opf");
		if(contentOPF.exists()){
			this.contentOpfFile =contentOPF;
			// The parsed root is cached so later manifest edits work on this tree in memory rather
			// than re-reading the file.
			GDataXMLDocument xmlDoc = new GDataXMLDocument(this.contentOpfFile);
			this.contentOpfRoot = xmlDoc.getRootElement();
		}
	}
	
	public ILPXPubManager(DESEncrypter desEncrypter) {
	}

	public ILPXPubManager() {
	}

	/**
	 * Copies a single file into the top level of inputFile under its own name, returning false
	 * instead of throwing when the source is missing or the copy fails.
	 */
	public boolean copyFileToXpub(File file){
		if(!file.exists()){
			logger.warn("File: "+file+" not found. Unable to copy it to xPub");
			return false;
		}
		try {
			FileUtils.copyFileToDirectory(file, this.inputFile);
			return true;
		} catch (Exception e) {
			logger.error("Could not copy :"+file+"to: "+this.inputFile);
			return false;
		}		
	}
	
	/**
	 * Merges the directory's contents straight into inputFile without creating a subfolder for the
	 * directory itself.
	 */
	public boolean copyContentsOfDirToXpub(File dir){
		if(!dir.isDirectory()){
			logger.warn("Dir: "+dir+" not found, unable to copy to xPub");
			return false;
		}
		try {
			FileUtils.copyDirectory(dir, this.inputFile);
			return true;
		} catch (Exception e) {
			logger.error("Could not copy :"+dir+"to: "+this.inputFile,e);
			return false;
		}	
	}
	
	/**
	 * Keeps the directory as a subfolder: for example, dir /media/img ends up as inputFile/img
	 * with all its contents.
	 */
	public boolean copyDirToXpub(File dir){
		if(!dir.isDirectory()){
			logger.warn("Dir: "+dir+" not found, unable to copy to xPub");
			return false;
		}
		try {
			FileUtils.copyDirectory(dir, new File(this.inputFile,dir.getName()));
			return true;
		} catch (Exception e) {
			logger.error("Could not copy :"+dir+"to: "+this.inputFile);
			return false;
		}	
	}
	
	/**
	 * Getter and setter.
	 */

	/**
	 * @return the imageDirFileName
	 */
	public File getImageDirFileName() {
		return imageDirFileName;
	}

	/**
	 * @param imageDirFileName
	 *            the imageDirFileName to set
	 */
	public void setImageDirFileName(File imageDirFileName) {
		this.imageDirFileName = imageDirFileName;
	}

	/**
	 * @return the xpubAssetFolder
	 */
	public File getXpubAssetFolder() {
		return xpubAssetFolder;
	}

	/**
	 * @param xpubAssetFolder
	 *            the xpubAssetFolder to set
	 */
	public void setXpubAssetFolder(File xpubAssetFolder) {
		this.xpubAssetFolder = xpubAssetFolder;
	}

	/**
	 * @return the xpubFolderName
	 */
	public File getXpubFolderName() {
		return xpubFolderName;
	}

	/**
	 * @param xpubFolderName
	 *            the xpubFolderName to set
	 */
	public void setXpubFolderName(File xpubFolderName) {
		this.xpubFolderName = xpubFolderName;
	}

	/**
	 * @return the contentOpfFile
	 */
	public File getContentOpfFile() {
		return contentOpfFile;
	}

	/**
	 * @param contentOpfFile
	 *            the contentOpfFile to set
	 */
	public void setContentOpfFile(File contentOpfFile) {
		this.contentOpfFile = contentOpfFile;
	}

	/**
	 * @return the xmlFiles
	 */
	public List<File> getXmlFiles() {
		return xmlFiles;
	}

	/**
	 * @param xmlFiles the xmlFiles to set
	 */
	public void setXmlFile(List<File> xmlFiles) {
		this.xmlFiles = xmlFiles;
	}
	
	/**
	 * @return the desEncrypter
	 */
	public DESEncrypter getDesEncrypter() {
		// Creates the encrypter on first use and caches it, so every later call returns the same
		// instance.
		DESEncrypter encrypter = desEncrypter;
		if (encrypter == null) {
			encrypter = ILPBaseTypes.createAssetEncrypter();
			desEncrypter = encrypter;
		}
		return encrypter;
	}
	
	/*****************************************************
	 * Contains
	 * PACKAGE XPUB FILE function 
	 * 
	 * 
	 */
	public boolean packageXpub(){
		// Zips unpackedEpubWorkFolder as a whole, not just inputFile, into outputFile.
		return zipXpub();
	}

	/**
	 * Creates the content.opf file.
	 * 
	 * @param props
	 *            Properties containing the additional data needed to create the the element. CAN be null.
	 * @return true success, false if file could not be written.
	 */
	@Override
	public boolean createContentOpfFile(Properties props) {

		try {
			// create package element.
			GDataXMLElement packageElement = new GDataXMLElement("package");
			// add attributes to package element.
			packageElement.addAttribute(new GDataXMLAttribute("xPubVersion", "1.0"));
			packageElement.addAttribute(new GDataXMLAttribute("author", "acmepub"));

			// create metadata element
			this.createAndAddOPFMetadataElement(packageElement, props);
			
			// Now create manifest element. It's empty, since will be filled in another step.
			GDataXMLElement manifestElement = new GDataXMLElement("manifest");
			packageElement.addChild(manifestElement);

			// init root element with package element
			this.contentOpfRoot = packageElement;
			GDataXMLDocument xmlDoc = GDataXMLDocument.initWithRootElement(packageElement);

			// save content.opf file.
			this.setContentOpfFile(new File(unpackedEpubWorkFolder, "content.opf"));
			return xmlDoc.outputTo(contentOpfFile, true);
		} catch (Exception e) {
			logger.error("Could not create content opf file.",e);
			return false;
		}
		
	}

	/**
	 * With null props the metadata element is still added but left empty; with props, all eight
	 * child elements are created even when a property is absent.
	 */
	private void createAndAddOPFMetadataElement(GDataXMLElement root, Properties props){
		GDataXMLElement metadataElement = new GDataXMLElement("metadata");
		root.addChild(metadataElement);
		if(props != null ){
			addContentOpfMetadataElement(props.getProperty("publisher"), "publisher", metadataElement);
			addContentOpfMetadataElement(props.getProperty("langCode"), "language", metadataElement);
			addContentOpfMetadataElement(props.getProperty("creator"), "creator", metadataElement);
			addContentOpfMetadataElement(props.getProperty("courseTitle"), "title", metadataElement);
			addContentOpfMetadataElement(props.getProperty("date"), "date", metadataElement);
			addContentOpfMetadataElement(props.getProperty("exerciseVersion"), "exerciseVersion", metadataElement);
			// Only the contributor entry carries the role attribute with value bkp.
			GDataXMLAttribute roleAttribute = new GDataXMLAttribute("role", "bkp");
			addContentOpfMetadataElement(props.getProperty("contributor"), "contributor", metadataElement, roleAttribute);
			addContentOpfMetadataElement(props.getProperty("identifier"), "identifier", metadataElement);
		}
		
	}
	
	private void addContentOpfMetadataElement(String metadataKey, String metaDataElementName, GDataXMLElement metadataElement){
		addContentOpfMetadataElement(metadataKey, metaDataElementName, metadataElement, null);
	}
	
	/**
	 * The value is stored as CDATA so markup characters in it are kept as text instead of being
	 * parsed as XML.
	 */
	private void addContentOpfMetadataElement(String metadataKey, String metaDataElementName, GDataXMLElement metadataElement, GDataXMLAttribute attribute){
		GDataXMLElement metaElement = new GDataXMLElement(metaDataElementName);
		metaElement.addTextAsCData(metadataKey);
		metadataElement.addChild(metaElement);
		if(attribute!= null){
			metaElement.addAttribute(attribute);
		}
	}

	/**
	 * Adds all files of the Interactive level to the content.opf file. Method assumes that the current folder is the Interactive Level folder.
	 * 
	 * @return true if update was successful, false if error.
	 */
	public boolean addFilesToManifestOpf() {

		try {
			// Detaches the stored root from any earlier document before wrapping it in a new one
			// for output.
			this.contentOpfRoot.detach();

			GDataXMLDocument xmlDoc = new GDataXMLDocument(this.contentOpfRoot);
			// load manifest element.
			GDataXMLElement manifestElement = xmlDoc.getRootElement().elementForName_defaultElement("manifest", null);
			// Deletes .DS_Store files first so they do not appear as manifest items.
			this.purgeSystemFiles(inputFile);
			// add files of IL level.
			this.addFilesToManifest(this.getAllRelevantFilesInDir(inputFile), manifestElement);

			logger.debug("Writing content.opf file: "+this.contentOpfFile);
			return xmlDoc.outputTo(this.contentOpfFile, true, true);
		} catch (Exception e) {
			logger.error("Could not write modified content.opf file '"+this.contentOpfFile+"'", e);
			return false;
		}
	}
	
	private void purgeSystemFiles(File dir){
		String[] filter = {".DS_Store"};
		// NameFileFilter matches exact file names, and TrueFileFilter makes the listing descend
		// into every subdirectory.
		for(File file: FileUtils.listFiles(dir, new NameFileFilter(filter), TrueFileFilter.TRUE)){
			FileUtils.deleteQuietly(file);
		}
	}

	private void addFilesToManifest(ArrayList<File> files, GDataXMLElement manifestElement) {
		for (File file : files) {
			// create file element.
			GDataXMLElement fileElement = new GDataXMLElement("item");
			// Turns the absolute path into an href relative to inputFile: with inputFile /w/il and
			// file /w/il/img/a.png the href becomes img/a.png.
			String fileName = file.getAbsolutePath().replace(inputFile.getAbsolutePath() + "/", "");
			// add href attribute.
			GDataXMLAttribute hrefAttribute = new GDataXMLAttribute("href", fileName);
			fileElement.addAttribute(hrefAttribute);

			// The MIME type comes from the file extension only; unknown extensions fall back to
			// text/plain.
			String mimeType = ConverterUtil.getMimeTypeForFileExtension(FilenameUtils.getExtension(file.getName()));
			if(mimeType == null){
				//fall back.
				mimeType = "text/plain";
			}
			// add media type attribute.
			GDataXMLAttribute mimeTypeAttribute = new GDataXMLAttribute("media-Type", mimeType);
			// The media type is written under both spellings, media-Type and media-type, with the
			// same value.
			GDataXMLAttribute mimeTypeAttribute2 = new GDataXMLAttribute("media-type", mimeType);
			fileElement.addAttribute(mimeTypeAttribute);
			fileElement.addAttribute(mimeTypeAttribute2);
			// add element.
			manifestElement.addChild(fileElement);
		}

	}
	
	/**
	 * Adds the file to the content.opf file.
	 * 
	 * @return true if update was successful, false if error.
	 */
	public boolean addFileToManifest(File file) {
		
			// Unlike addFilesToManifestOpf, this method has no catch, so exceptions reach the
			// caller instead of producing false.
			this.contentOpfRoot.detach();

			GDataXMLDocument xmlDoc = new GDataXMLDocument(this.contentOpfRoot);
			// load manifest element.
			GDataXMLElement manifestElement = xmlDoc.getRootElement().elementForName_defaultElement("manifest", null);
			
			GDataXMLElement fileElement = new GDataXMLElement("item");
			// Uses the same href rule as addFilesToManifest, so the file should lie under
			// inputFile for the href to be relative.
			String fileName = file.getAbsolutePath().replace(inputFile.getAbsolutePath() + "/", "");
			// add href attribute.
			GDataXMLAttribute hrefAttribute = new GDataXMLAttribute("href", fileName);
			fileElement.addAttribute(hrefAttribute);

			String mimeType = ConverterUtil.getMimeTypeForFileExtension(FilenameUtils.getExtension(file.getName()));
			if(mimeType == null){
				//fall back.
				mimeType = "text/plain";
			}
			// add media type attribute.
			GDataXMLAttribute mimeTypeAttribute = new GDataXMLAttribute("media-type", mimeType);
			GDataXMLAttribute mimeTypeAttribute2 = new GDataXMLAttribute("media-Type", mimeType);
			fileElement.addAttribute(mimeTypeAttribute2);
			fileElement.addAttribute(mimeTypeAttribute);
			// add element.
			manifestElement.addChild(fileElement);

			return xmlDoc.outputTo(this.contentOpfFile, true, true);
	}

	/**
	 * Recursively gathers files, skipping every file named container.xml at any depth and files
	 * with an excluded extension.
	 */
	private ArrayList<File> getAllRelevantFilesInDir(File dir) {
		ArrayList<File> files = new ArrayList<File>();
		String[] excludedExtensions = { "ai", "psd", "idd", "opf" };
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				files.addAll(getAllRelevantFilesInDir(file));
			} else {
				if (file.getName().equals("container.xml")) {
					// skip, will be handled separately.
					continue;
				}
				// The extension is lowercased before comparing, so a.PSD is excluded too; files
				// without an extension yield an empty string and are kept.
				if (!Arrays.asList(excludedExtensions).contains(FilenameUtils.getExtension(file.getName()).toLowerCase())) {
					files.add(file);
				}
			}
		}
		return files;
	}
	
	private boolean zipXpub(){
		
		try {
			Zip zipper = new Zip();
			logger.info("Packing files in folder '"+unpackedEpubWorkFolder+"' to xPub file '"+this.outputFile+"'.");
			boolean flag = zipper.zipFolder(unpackedEpubWorkFolder, this.outputFile);
			long size =  FileUtils.sizeOf(this.outputFile);
			// The threshold 104857600 equals 100 × 1024 × 1024 bytes; a larger package only logs a
			// warning and still counts as success.
			if(size > 104857600){
				//more than 100MB;
				logger.warn("!!!!! WARNING: HUGE FILE SIZE OF XPUB. VERIFY IMAGES. File size of "+ this.outputFile +" is: "+ ConverterUtil.readableFileSize(size));
			} else {
				logger.info("File size of "+ this.outputFile +" is: "+ ConverterUtil.readableFileSize(size));
			}
			// The result reflects the zip call; exceptions from zipping or reading the size are
			// logged and give false.
			return flag;
		} catch (Exception e) {
			logger.error("Could not pack files in folder : '"+ unpackedEpubWorkFolder +"' into file '"+ this.outputFile +"'.",e);
			return false;
		}
		
	}
	
	public boolean writeContentOpf(){
		// contentOpfFile must already be set, since its path is read before the try and a null
		// value is not caught there.
		File contentOpf = new File(this.getContentOpfFile().getAbsolutePath());
		
		try {

			this.contentOpfRoot.detach();

			GDataXMLDocument xmlDoc = new GDataXMLDocument(this.contentOpfRoot);
			
			logger.debug("Writing content.opf file: "+contentOpf);
			return xmlDoc.outputTo(contentOpf, true, true);
		} catch (Exception e) {
			logger.error("Could not write modified content.opf file '"+contentOpf+"'", e);
			return false;
		}
	}
	
	/**
	 * Reads content.opf fresh from disk and writes it back without touching contentOpfRoot, so a
	 * later writeContentOpf or manifest update writes the in-memory tree and overwrites these
	 * changes.
	 */
	public boolean addPropertyToFileInContentOpf(String property, File file){
		try {
			GDataXMLDocument xmlDoc = new GDataXMLDocument(this.contentOpfFile);
			for(GDataXMLElement item: xmlDoc.getRootElement().elementsForName("item")){
				// Matching is by substring of the href, so a file named a.png also marks an item
				// with href img/aa.png.
				if(item.attributeForName("href").getValue().contains(file.getName())){
					GDataXMLAttribute propertiesAttr = item.attributeForName("properties");
					if(propertiesAttr==null){
						item.addAttribute(new GDataXMLAttribute("properties",property));
					} else {
						String value = propertiesAttr.getValue();
						// Appends to an existing value with a space: properties nav plus scripted
						// gives nav scripted; a property already present is appended again.
						value += " "+property;
						propertiesAttr.setValue(value);
					}
					
				}
			}
			return xmlDoc.outputTo(this.contentOpfFile, true);
		} catch (Exception e) {
			logger.warn("Unable to add propertie to opf entry: " +file.getName(),e);
			return false;
		}
	}
	
	
	
	/**
	 * Method retrieves the manifest item elements of the content.opf manifest.
	 * 
	 * @return manifest item as list of elements node or null if error.
	 */
	public List<GDataXMLElement> retrieveItemsOfManifest(){
		// Loads and caches the root from contentOpfFile on first use when no tree is held yet.
		GDataXMLElement contentOPFRootElem = contentOpfRoot;
		try {
			if (contentOPFRootElem == null) {
				GDataXMLDocument contentDoc = new GDataXMLDocument(contentOpfFile);
				this.contentOpfRoot = contentDoc.getRootElement();
				contentOPFRootElem = this.contentOpfRoot;
			}

			GDataXMLElement manifestElem = contentOPFRootElem.elementForName_defaultElement("manifest", null);
			return manifestElem.elementsForName("item");
		} catch (GDataXMLException e) {
			logger.warn("Could not get content opf item of exercise", e);
			return null;
		}
	}


}
